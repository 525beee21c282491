/*
 * Runs one JNotify watch on its own thread and keeps it registered until the thread is woken. The
 * constructor flag picks whether a ListenerOfSourceDir or a ListenerOfDestinDir handles events,
 * and each is given destinDir as its target plus the shared tray. setTray must come before start,
 * because run reads tray only once. After addWatch the thread waits on its own monitor, and a
 * notify on this thread object or an interrupt ends the wait, so the watch is removed and run
 * returns.
 */
import net.contentobjects.jnotify.JNotify;

//创建 JNotify 监听物件
public class JNotifyCreator extends Thread
{	
	SysTray tray;
	
   //监听路径
   String sourceDir;
   String destinDir;
   /**
    * True selects the source-side listener in run; false selects the destination-side one.
    */
   boolean booIsSourceDir;
   
   Thread anotherDirListenerThread;
  
   JNotifyCreator(String sd,String dd,boolean bisd)
   {
	   sourceDir=sd;
	   destinDir=dd;
	   booIsSourceDir=bisd;
   }
   public void setTray(SysTray st)
   {
	   tray=st;
   }
   public void setAnotherDirListenerThread(Thread t)
   {
	   anotherDirListenerThread=t;
   }
   
   public void run()
   {
	   //设定要监听的事件列表(新增、修改、更名、删除)
       int maskS=JNotify.FILE_CREATED|JNotify.FILE_MODIFIED|JNotify.FILE_RENAMED|JNotify.FILE_DELETED;
	   int maskD=JNotify.FILE_CREATED|JNotify.FILE_MODIFIED|JNotify.FILE_RENAMED|JNotify.FILE_DELETED;

	   //设定是否有子目录也要监听(YES or NO)
	   boolean watchSubtree=true;
	   if(booIsSourceDir)//代表为source dir的监听
	   {
		   //创建 JNotify 监听接口物件
		   ListenerOfSourceDir listenerOfSourceDir=new ListenerOfSourceDir();
		   //设定要移动到的目的目录
		   listenerOfSourceDir.setTargetDir(destinDir);
		   listenerOfSourceDir.assignTray(tray);
		   System.out.println("When boolean is "+booIsSourceDir+","+destinDir+" is Target Dir");
		   int sourceDirWatchID;
		   try
		   {
			   //设定JNotify 监听接口物件开始监听
			   sourceDirWatchID=JNotify.addWatch(sourceDir,maskS,watchSubtree,listenerOfSourceDir);
			   
			   // The lock on the thread's own monitor is required by wait; without it wait throws
			   // IllegalMonitorStateException, which the outer catch takes and removeWatch is
			   // skipped.
			   synchronized(Thread.currentThread())
		       {
		    	   //暂停此线程
		           try
		           {
		        	   // Blocks until another thread calls notify on this thread object or
		        	   // interrupts it; an interrupt is swallowed and still leads to removeWatch.
		        	   Thread.currentThread().wait();
		           }
		           catch(InterruptedException e)
		           {}
		       }
		       //线程被唤醒后移除监听
			   JNotify.removeWatch(sourceDirWatchID);
		   }
		   catch(Exception e)
		   {
			   // Reached if addWatch or removeWatch throws; when addWatch fails no watch is
			   // registered, and the thread ends at once.
			   System.out.println("Error!");
			   e.printStackTrace();
		   }
	   }
	   else//代表为destin dir的监听
	   {
		   //创建 JNotify 监听接口物件
		   ListenerOfDestinDir listenerOfDestinDir=new ListenerOfDestinDir();
		   //设定要移动到的目的目录
		   listenerOfDestinDir.setTargetDir(destinDir);
		   listenerOfDestinDir.assignTray(tray);
		   System.out.println("When boolean is "+booIsSourceDir+","+destinDir+" is Target Dir");
		   int destinDirWatchID;
		   try
		   {
			   //设定JNotify 监听接口物件开始监听
			   destinDirWatchID=JNotify.addWatch(sourceDir,maskD,watchSubtree,listenerOfDestinDir);
			   // Same wait-then-remove sequence as the source branch; the watch id lives only in
			   // this local, so only this thread can remove it.
			   synchronized(Thread.currentThread())
		       {
		           //暂停此线程
		           try
		           {
		        	   Thread.currentThread().wait();
		           }
		           catch(InterruptedException e)
		           {}
		       }  
		       //线程被唤醒后移除监听
			   JNotify.removeWatch(destinDirWatchID);
		   }
		   catch(Exception e)
		   {
			   System.out.println("Error!");
			   e.printStackTrace();
		   }
	   }
   }
}
