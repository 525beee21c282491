/*
 * Holds a source directory, a destination directory and a tray reference, and registers JNotify
 * watches over them. setDir and setTray must be called before createListener or addWatch, since
 * both read those fields. createListener builds two listeners, each aimed at the opposite
 * directory. addWatch starts one watch and returns its id.
 */
import net.contentobjects.jnotify.JNotify;

//创建 JNotify 监听物件
public class JNotifyController extends Thread
{	
	SysTray tray;
   //监听路径
   String sourceDir;
   String destinDir;

   public void setDir(String sd,String dd)
   {
	   sourceDir=sd;
	   destinDir=dd;
   }
   public void setTray(SysTray st)
   {
	   tray=st;
   }
   
   /**
    * Pairs each listener with the other side's directory: the destination-side listener targets
    * sourceDir and the source-side listener targets destinDir, and both share one tray.
    */
   public void createListener()
   {
	   //创建 JNotify 监听物件   
	   ListenerOfDestinDir listenerOfDestinDir=new ListenerOfDestinDir();//创建 JNotify 监听接口物件
	   listenerOfDestinDir.setTargetDir(sourceDir);//设定要移动到的目的目录(sourceDir)
	   listenerOfDestinDir.assignTray(tray);
	   
	   ListenerOfSourceDir listenerOfSourceDir=new ListenerOfSourceDir();//创建 JNotify 监听接口物件
	   listenerOfSourceDir.setTargetDir(destinDir);//设定要移动到的目的目录(destinDir)
	   listenerOfSourceDir.assignTray(tray);
	   
       //设定要监听的事件列表(新增、修改、更名、删除)
       int maskS=JNotify.FILE_CREATED|JNotify.FILE_MODIFIED|JNotify.FILE_RENAMED|JNotify.FILE_DELETED;
	   int maskD=JNotify.FILE_CREATED|JNotify.FILE_MODIFIED|JNotify.FILE_RENAMED|JNotify.FILE_DELETED;

	   //设定是否有子目录也要监听(YES or NO)
	   boolean watchSubtree=true;
   }

   public int addWatch(String targetDir)
   {
	   int mask=JNotify.FILE_CREATED|JNotify.FILE_MODIFIED|JNotify.FILE_RENAMED|JNotify.FILE_DELETED;
	   // Stays 0 when JNotify.addWatch throws, so callers get 0 back instead of an exception once
	   // the stack trace is printed.
	   int watchID= 0;
	   boolean watchSubtree=true;
	   // Only an exact string match selects sourceDir, so any other path falls through to watching
	   // destinDir; a null targetDir throws NullPointerException here.
	   if (targetDir.equals(sourceDir))
	   {
		   try
		   {
			   watchID= JNotify.addWatch(sourceDir,mask,watchSubtree,new ListenerOfSourceDir());//启动监听
		   }
		   catch(Exception e)
		   {
			   System.out.println("無法新增監聽SourceDir!!");
			   e.printStackTrace();
		   }
	   }
	   else
	   {
		   try
		   {
			   watchID= JNotify.addWatch(destinDir,mask,watchSubtree,new ListenerOfDestinDir());//启动监听
		   }
		   catch(Exception e)
		   {
			   System.out.println("無法新增監聽DestinDir!!");
			   e.printStackTrace();
		   }
	   }
	   return watchID;
   }
}
