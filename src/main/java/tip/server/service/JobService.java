/*
 * Runs each committed job on its own new thread, which calls the job's init, run, end and destroy
 * in that order. A job built on AbstractJob removes itself from the job list in destroy through
 * jobEnd, and shutdown asks every listed job to terminate, then polls until the list is empty. One
 * ReentrantLock guards the list and the job counter.
 */
package tip.server.service;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import tip.util.log.Log;

public class JobService extends AbstractTipService{

  /* Contained job list */
  List<Job> _jobs;
  /* Job count */
  int _jobCount = 0;

  /* Run as daemon thread flag */
  boolean _daemon ;

  /**
   * A mutex for synchronizing access.
   */
  final ReentrantLock lock = new ReentrantLock();

  public JobService() {
    this._jobs = new LinkedList<Job>();
    this._jobCount = 0;
  }

  void commitJob(Job job) {
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      if (job==null)
        return ;

      // The counter only grows, so thread names stay distinct, such as "jobService:3-17" for the
      // third job on thread id 17.
      this._jobCount++;
      if (job instanceof AbstractJob)
        ((AbstractJob) job).setJobService(this);
      _jobs.add(job);
      Thread thread = new Thread(new Task(job));
      thread.setName("jobService:"+_jobCount+"-"+thread.getId());
      thread.setDaemon(_daemon);
      thread.start();
    }
    finally {
      lock.unlock();
    }
  }

  void jobEnd(Job job) {
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      _jobs.remove(job);
    }
    finally {
      lock.unlock();
    }
  }

  public void shutdown(){
    // stop all jobs
    final ReentrantLock lock  = this.lock;
    lock.lock();
    try{
      for(Job job : _jobs) {
        job.terminateJob();
      }
     }
     finally {
      lock.unlock();
     }
     // Called after releasing the lock, since jobs leaving through jobEnd need that lock to empty
     // the list this loop waits on.
     joinAll();
  }
  /*
    Return the count of running jobs
   */
  int getRunningJobs(){
    return _jobs.size();
  }
  /**
   * Blocks until all jobs contained in this JobService finished
   */
  void joinAll() {

    while (_jobs.size() >0 ) {
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        Log.warn("JobService interrupted" + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /*
    Job runner
   */
  public class Task implements Runnable{
    Job _job;
    Task(Job job) {
      _job = job;
    }
    public void run() {
      _job.init();
      _job.run();
      _job.end();
      _job.destroy();
    }

  }
  public interface Job {
    void init();
    void run ();
    void end ();
    void destroy ();
    /*
      terminate this job by force
     */
    void terminateJob();
  }

  public abstract class AbstractJob implements Job {
    /* as a container */
    protected JobService _jobService;

    /**
     * Must be called before the job ends, because destroy reports to this service.
     */
    void setJobService (JobService pJobService) {
      _jobService = pJobService;
    }
    public void init(){

    }
    public abstract void run();

    public void end(){

    }
    public void destroy(){
      _jobService.jobEnd(this);
    }
    public void terminateJob(){
    }
  }




}
