package tmn.mp3converter;

/**
 * Native code binds convert by package, class and method name, so renaming any of them breaks the
 * link.
 */
public class ConverterBackendNative {
	//----------------------------------------------------------------------------------------
	// The native methods
	//----------------------------------------------------------------------------------------
	
	public native int convert(String oldfilename,String newfilename,int bitRate);
	//----------------------------------------------------------------------------------------
	//the following allow the native code to signal a progress update
	
	//the following contain :
	// - a reference to progresshandler, to report progress
	// - a status field to indicate stop or abort requests
	
	private int aborting=0;
	private progresshandler progresshandle;
	
	
	//progress and abort accessors for the native code
	public void UpdateProgress(float progress) {
	  // With no handler set, progress reports are dropped.
	  if(progresshandle!=null)
		  progresshandle.updateprogress(progress);
	}
	
	public progresshandler getHandler() {
		return progresshandle;
	}
	
	public int isAbort() {
		return aborting;
	}

	public void setAbort(int abort) {
		aborting = abort;
	}
	
	public void setProgressHandler(progresshandler handler){
		progresshandle=handler;
	}
	
	
	// receives progress updates
	public interface progresshandler{
		public void updateprogress(float progress);
	}
	
	//----------------------------------------------------------------------------------------
	// Load the native libraries needed
	//----------------------------------------------------------------------------------------
	static
	{
		// A missing library makes class initialization fail with UnsatisfiedLinkError, leaving
		// every method here unusable.
		System.loadLibrary("mp3lame");
		System.loadLibrary("ffmpeg");
		System.loadLibrary("converter");
	}


}
