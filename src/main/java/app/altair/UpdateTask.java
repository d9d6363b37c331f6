/*
 * Checks for and downloads application updates. An AsyncTask copies a URL into a local file on a
 * background thread and records its phase, byte count and failure in instance fields. A
 * main-thread Handler built by checkUpdates or downloadUpdate polls those fields every 50 to 100
 * ms to drive a progress dialog. When the phase reaches finished, it either parses the downloaded
 * updates.xml or installs the downloaded APK. fetchUpdates instead gets the XML through
 * HttpFetchTask and parses it from memory, and version strings are compared as four dotted integer
 * parts.
 */
package app.altair;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The execute parameters are the source URL and then the destination file path; progress reaches
 * the UI through fields read by the polling Handler, not through publishProgress.
 */
public class UpdateTask extends AsyncTask<String, String, Void> {


	/**
	 * none, start, error and ok fall to the Handler's default case, which only reschedules the
	 * poll; none, error and ok also serve as the static parse state.
	 */
	public enum State {
	      none,
	      start,
	      connection,
	      reading_data,
	      finished,
	      error,
	      ok
	}
	/**
	 * Stays -1 until the response arrives, and getContentLength also gives -1 when the length is
	 * unknown; a reported 0 makes the Handler close the dialog without calling the listener.
	 */
	private int contentLength = -1;
    private int downloaded = 0;
    boolean failed = false;
    private String errorMessage = null;

    /**
     * On a parse or fetch failure the result is (false, "Error", "error").
     */
    interface Listener
    {
    	void onResult(boolean updateAvailable, String version, String whatsNew);
    }

    private State phase = State.none;
    
	 /**
	  * The listener is called only when the download finishes and was not cancelled; on failure
	  * the user sees an alert and the listener is not called.
	  */
	 static void checkUpdates(final Context context, final Listener listener)
	 {
		 final UpdateTask task = new UpdateTask();
		 task.setContext(context);
		 
	     final ProgressDialog dialog = new ProgressDialog(context);
	     dialog.setTitle("Checking for Updates");
	     dialog.setMessage("Downloading");
	     dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	     dialog.setMax(0);
	     dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				// The download loop sees this flag at its next chunk and stops, but the task still
				// reaches finished, so the Handler checks the flag again before parsing.
				task.cancelled = true;
				dialog.dismiss();
			}
		});
	     dialog.setIndeterminate(true);
	     dialog.show();
	     
	     
	     task.handler = new Handler() 
		 {
		     @Override
		     public void handleMessage(Message msg)
		     {
			        // Stops messages still queued after the task has been concluded.
			        if(task.done)
			        {
			        	dialog.dismiss();
			        	return;
			        }
			        dialog.setIndeterminate(false);
			        
			        // Before connect contentLength is still -1, so this fires only when the server
			        // reports an empty body.
			        if(task.contentLength == 0)
			        {
			        	dialog.dismiss();
			        	task.done = true;
			        	return;
			        }
			        // This branch does not reschedule, so polling ends here.
			        if(task.failed)
			        {
			        	task.done = true;
			        	dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.updates);
						builder.setMessage(task.errorMessage == null ? "Unknown error":task.errorMessage);
						builder.setCancelable(true);
						builder.show();
			        }
			        else
			        {
				        switch(task.phase)
				        {
				        case connection:
				           task.handler.sendEmptyMessageDelayed(0, 50L);
				           return;
				        case reading_data:
				           // Example: length 50000 with 20000 bytes read gives max 50000 and a 40%
				           // bar; with length -1 the max stays as it was and the next check
				           // decides it.
				           if(task.contentLength > 0 || dialog.getMax() < task.contentLength)
				        	   dialog.setMax(task.contentLength);
				           // Covers an unknown length or a body longer than reported, e.g. length
				           // -1 and 3000 bytes read gives max 3000 and a full bar.
				           if(task.downloaded > task.contentLength && task.downloaded > 0)
				        	   dialog.setMax(task.downloaded);
				           dialog.setProgress(task.downloaded);
				           task.handler.sendEmptyMessageDelayed(0, 100L);
				           return;
				        case finished:
				           task.done = true;
				           dialog.dismiss();
				           if(!task.cancelled)
				           {
				        	   // Reads the same file path that was passed to execute below.
				        	   parseFile(AltAir.baseDir+"/updates.xml", listener);
				           }
				           return;
				        default:
				           task.handler.sendEmptyMessageDelayed(0, 50L);
				           return;
				        }
			        }
		     }
		 };
	    // The no-argument Handler binds to the calling thread's Looper, so checkUpdates must run
	    // on a thread that has one, such as the main thread.
	    task.handler.sendEmptyMessageDelayed(0, 100L);
	    task.execute(server + "updates.xml", AltAir.baseDir+"/updates.xml");
	 }
	
	 /**
	  * whatsNew is not reset before parsing, so each fetchUpdates call appends its entries after
	  * those already stored.
	  */
	 static boolean updateAvailable = false;
	 static String whatsNew = null;
	 /**
	  * Set to none when parseStream starts, error on a parse or read failure, ok otherwise.
	  */
	 static protected State state = State.none;
	 /**
	  * Written only when the fetched version is newer, and kept across later calls.
	  */
	 public static String newVersion = null;

	 /**
	  * A missing file only prints a stack trace; the listener is not called.
	  */
	 public static void parseFile(String filename, Listener listener)
	 {
		File file = new File(filename);
		try {
			InputStream is = new FileInputStream(file);
			parseStream(is, listener);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	 }

	 public static void parseStream(InputStream is, Listener listener)
	 { 
		 /*
	 	 <altair version='1.9.0'>
	 	 <whatsnews>
	 	 <whatsnew version='1.9.1.22' date='13 Aug 2013'>
	 	 <item>09. bleh</item>
	 	 </whatsnew>
	 	 </whatsnews>
	 	 </altair>
	 	 */  
	     state = State.none;
	     boolean available = false;
	     String version = null;
	     String news = null;
	     try
	     {
	     XmlPullParser parser = Xml.newPullParser();
	       parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	       parser.setInput(is, null);
	       
	       // altair and whatsnews are not skipped, so their children are visited in this same
	       // loop, and the first END_TAG reached here ends it; with the sample layout that is the
	       // closing whatsnews tag. Whitespace text events fall to the continue.
	       while (parser.next() != XmlPullParser.END_TAG) {
	            if (parser.getEventType() != XmlPullParser.START_TAG) {
	               continue;
	            }
	            String name = parser.getName();
	            if (name.equals("altair")) {
	            	String ver = parser.getAttributeValue(null, "version");
	            	Log.d("update", "version: "+ver);
	            	available = isOlderVersion(AltAir.versionName, ver);
	            	version = ver;
	            } 
	            else if (name.equals("whatsnews"))
	            {
	            	// container element, its children are read one by one
	            } 
	            else if (name.equals("whatsnew"))
	            {	
	            	String s = parseWhatsNew(parser);
	            	if(s != null)
	            	{
	            		// Entries are joined by a blank line in document order; entries not newer
	            		// than the installed version return null and are left out.
	            		if(news != null)
	            			s = news + "\n\n"+s;
	            		news = s;
	            		
	            	}
	            } 
	            else 
	            {
	               skipElement(parser);
	            }
	       }
	   
	     }
		 catch(XmlPullParserException e)
		 {
			 // The stream is closed here, and the finally block closes it again after the return.
			 state = State.error;
			 try {
				is.close();
				Log.e("update", "parser error");
			} catch (IOException e1) {
				
				e1.printStackTrace();
			}
		     if(listener != null)
		    	 listener.onResult(false, "Error", "error");
		     return;
		 }
		 catch(IOException e)
		 {
			 // Unlike a parse error, the listener is still called below with whatever was read
			 // before the failure.
			 state = State.error;
			 e.printStackTrace();
		 }
		 finally
		 {
			try{  is.close(); } catch (IOException e) {e.printStackTrace();}
		 }
	     if(state == State.none)
	    	 state = State.ok;
	     
	     updateAvailable = available;
	     if(listener != null)
	     {
	    	 listener.onResult(available, version, news);
	     }
	 }
	 
	 /**
	  * Memory-based check with no dialog; the result goes to the listener through onUpdateFetched.
	  */
	 static void fetchUpdates(final Listener listener)
	 {
		HttpFetchTask fetchTask = new HttpFetchTask();
		fetchTask.setListener(new HttpFetchTask.ResultListener() {
			
			@Override
			public void onResult(String s, HttpFetchTask.FetchStatus status) {
				onUpdateFetched(s, status, listener);				
			}
		});
		fetchTask.execute(server + "updates.xml");

	 }

	 private static void onUpdateFetched(String s, HttpFetchTask.FetchStatus status, Listener listener)
	 {
		 // Besides a non-ok status, a null body or the literal "error" is treated as a failed
		 // fetch.
		 if(status == HttpFetchTask.FetchStatus.ok && s != null && !s.equals("error"))
		 {
			 // getBytes uses the platform charset, and the null encoding lets the parser detect
			 // the encoding itself.
			 InputStream is = new ByteArrayInputStream(s.getBytes());
			 String version = null;
			 boolean available = false;
			 try
			 {
				 XmlPullParser parser = Xml.newPullParser();
				 parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				 parser.setInput(is, null);

				 while (parser.next() != XmlPullParser.END_TAG) {
					 if (parser.getEventType() != XmlPullParser.START_TAG) {
						 continue;
					 }
					 String name = parser.getName();
					 if (name.equals("altair")) {
						 version = parser.getAttributeValue(null, "version");
						 Log.d("update", "version: "+version);
						 available = isOlderVersion(AltAir.versionName, version);
						 if(available)
						 {
							 newVersion = version;
						 }
					 }
					 else if (name.equals("whatsnews"))
					 {
						 // container element, its children are read one by one
					 }
					 else if (name.equals("whatsnew"))
					 {
						 String item = parseWhatsNew(parser);
						 if(item != null)
						 {
							 if(whatsNew != null)
								 item = whatsNew + "\n\n"+item;
							 whatsNew = item;
						 }
					 }
					 else
					 {
						 skipElement(parser);
					 }
				 }
			 }
			 catch(XmlPullParserException e)
			 {
				 state = State.error;
				 try {
					 is.close();
					 Log.e("update", "parser error");
				 } catch (IOException e1) {
					 e1.printStackTrace();
				 }
				 if(listener != null)
					 listener.onResult(false, "Error", "error");
				 return;
			 }
			 catch(IOException e)
			 {
				 state = State.error;
				 e.printStackTrace();
			 }
			 finally
			 {
				 try{  is.close(); } catch (IOException e) {e.printStackTrace();}
			 }
			 updateAvailable = available;
			 if(listener != null)
			 {
				 listener.onResult(available, version, whatsNew);
			 }
			 return;
		 }
		 // Reached for a failed status, a null body or an "error" body.
		 state = State.error;
		 if(listener != null)
		 {
			 listener.onResult(false, "Error", "error");
		 }
	 }

	 /**
	  * The parser must be on a START_TAG. Depth counting leaves it on the matching END_TAG; for
	  * <a><b/></a> the depth goes 1, 2, 1, 0.
	  */
	 private static void skipElement(XmlPullParser p) throws IOException, XmlPullParserException {
	        if (p.getEventType() != XmlPullParser.START_TAG) {
	            throw new IllegalStateException();
	        }
	        int depth = 1;
	        while (depth != 0) {
	            switch (p.next()) {
	            case XmlPullParser.END_TAG:
	                depth--;
	                break;
	            case XmlPullParser.START_TAG:
	                depth++;
	                break;
	            }
	        }
	    }
	    
	 static boolean isOlder(int currentMajor, int currentMinor, int currentRel, int currentBuild,
                      int major, int minor, int release, int build)
     {
     	if(currentMajor < major)
     		return true;
     	if(currentMajor == major && currentMinor < minor)
     		return true;
         if(currentMajor == major && currentMinor == minor && currentRel < release)
     		return true;
         if(currentMajor == major && currentMinor == minor 
         		 && currentRel == release && currentBuild < build)
     		return true;
         return false;
     }

	 /**
	  * Missing or non-numeric parts count as 0 on both sides, so "1.9" is compared as 1.9.0.0.
	  */
	 static boolean isOlderVersion(String currentVersionName, String version)
	 {
		int[] cur = parseVersionParts(currentVersionName);
		int[] p = parseVersionParts(version);
 		return isOlder(cur[0], cur[1], cur[2], cur[3], p[0], p[1], p[2], p[3]);
	 }
	    
	 /**
	  * Returns the element's text and moves to its end tag. For an empty element next() is already
	  * the END_TAG, so null is returned and the parser stays there.
	  */
	 private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	 {
			String result = null;
			if (parser.next() == XmlPullParser.TEXT) {
		        result = parser.getText();
		        parser.nextTag();
		    }
		    return result;
	 }

	 
	 /**
	  * True when any of the four parts is above 0; "0.0" and a string with no numeric parts give
	  * false.
	  */
	 static boolean isNonZeroVersion(String versionName)
	 {
	     int[] ver = parseVersionParts(versionName);
	     for(int e:ver)
	     {
	    	 if(e > 0)
	    		 return true;
	     }
	     return false;
	 }
	 
	 static boolean isSameVersion(String v1, String v2)
	 {
		 int[] ver1 = parseVersionParts(v1);
		 int[] ver2 = parseVersionParts(v2);
		 if(ver1[0] != ver2[0] 
				 || ver1[1] != ver2[1] 
				 || ver1[2] != ver2[2] 
				 || ver1[3] != ver2[3]) return false;
		 return true;
	 }
	 
	 private static String parseWhatsNew(XmlPullParser parser)
	 {
		 String ret = null;
		 String ver = parser.getAttributeValue(null, "version");
		 String date = parser.getAttributeValue(null, "date");
		 if(!isOlderVersion(AltAir.versionName, ver))
		 {
			 try { skipElement(parser); }
			 catch(XmlPullParserException e) { e.printStackTrace(); }
			 catch(IOException e) { e.printStackTrace(); }
			 return null;
		 }
		 ret = "version: "+ver;
		 if(date != null)
			 ret += " date: "+date;
		 try
		 {
	        while (parser.next() != XmlPullParser.END_TAG) {
	        	if (parser.getEventType() != XmlPullParser.START_TAG) {
	        		continue;
	        	}
	        	String name = parser.getName();
	        	if(name.equals("item"))
	        	{
	        		String s = readText(parser);
	        		if(s != null && s.length() > 0)
	        		ret += "\n"+s;
	        	}
	        	else skipElement(parser);
	        }
		 }
		 catch(XmlPullParserException e)
	     {
		    e.printStackTrace();
	     }
	     catch(IOException e)
	     {
		    e.printStackTrace();
	     }
		 return ret;
	 }
	 
	/**
	 * File names are appended directly, so the trailing slash is needed.
	 */
	static String server = "http://updates.example/downloads/release/";
	/**
	 * The same path downloadUpdate passes to execute, so installUpdate opens the file just
	 * written.
	 */
	private static final String apkPath = AltAir.baseDir+"/update.apk";
	/**
	 * Used by installApk for the package manager, dialogs and starting the installer; set before
	 * execute.
	 */
	private Context context;
	private Handler handler;
	boolean done = false;
	/**
	 * Written by the dialog's cancel listener on the main thread and read by the background read
	 * loop.
	 */
	private boolean cancelled = false;


    /**
     * Same polling scheme as checkUpdates, but the first poll comes after one second and a
     * finished download is installed instead of parsed.
     */
    static void downloadUpdate(Context context)
    {
    	final UpdateTask task = new UpdateTask();
    	task.setContext(context);

	     final ProgressDialog dialog = new ProgressDialog(context);
	     dialog.setTitle("Updates");
	     dialog.setMessage("Downloading");
	     dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	     dialog.setMax(0);
	     dialog.setIndeterminate(true);
	     dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				task.cancelled = true;
				dialog.dismiss();
			}
		});
	     dialog.setIndeterminate(true);
	     dialog.show();
	     
	     
	     task.handler = new Handler() 
		 {
		     @Override
		     public void handleMessage(Message msg)
		     {
			        if(task.done)
			        {
			        	dialog.dismiss();
			        	return;
			        }
			        dialog.setIndeterminate(false);
			        
			        if(task.contentLength == 0)
			        {
			        	dialog.dismiss();
			        	task.done = true;
			        	return;
			        }
			        if(task.failed)
			        {
			        	task.done = true;
			        	dialog.dismiss();
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle(R.string.updates);
						builder.setMessage(task.errorMessage == null ? "Unknown error":task.errorMessage);
						builder.setCancelable(true);
						builder.show();
			        }
			        else
			        {
				        switch(task.phase)
				        {
				        case connection:
				           task.handler.sendEmptyMessageDelayed(0, 50L);
				           return;
				        case reading_data:
				           if(task.contentLength > 0 || dialog.getMax() < task.contentLength)
				        	   dialog.setMax(task.contentLength);
				           if(task.downloaded > task.contentLength && task.downloaded > 0)
				        	   dialog.setMax(task.downloaded);
				           dialog.setProgress(task.downloaded);
				           task.handler.sendEmptyMessageDelayed(0, 100L);
				           return;
				        case finished:
				           Log.d("update", "finished");
				           task.done = true;
				           dialog.dismiss();
				           if(!task.cancelled)
				           {
				        	   // A cancelled download reaches finished with a partial file, which
				        	   // this check keeps from being installed.
				        	   task.installUpdate();
				           }
				           return;
				        default:
				           task.handler.sendEmptyMessageDelayed(0, 50L);
				           return;
				        }
			        }
		     }
		 };
	    task.handler.sendEmptyMessageDelayed(0, 1000L);
		 task.execute(server + "app.apk", AltAir.baseDir+"/update.apk");
    }
    
    void installUpdate()
    {
    	installApk(apkPath);
    }
	
	/**
	 * Runs on the background thread and moves phase through start, connection and reading_data to
	 * finished. On any exception it sets failed and errorMessage and leaves phase where it was; it
	 * always returns null.
	 */
	protected Void download(String... params) {
		try
		{
			failed = false;
			phase = State.start;
			URL url = new URL(params[0]); 
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");
			String userAgent = "AltAir " + AltAir.versionName;
			// The header becomes "AltAir <version>" alone or followed by " - " and the existing or
			// system agent.
			String agentString = c.getRequestProperty("User-Agent");
			if (agentString == null)
				agentString = System.getProperty("http.agent");
			if (agentString == null)
				agentString = userAgent;
			else
				agentString = userAgent + " - " + agentString;
			c.setRequestProperty("User-Agent", agentString);
			phase = State.connection;
            c.connect();
            contentLength = c.getContentLength();
            String filename = params[1];
            File file = new File(filename);
            if(file.exists())
            	file.delete();
            phase = State.reading_data;
            FileOutputStream fos = new FileOutputStream(file);
            InputStream is = null;
            try {
            is = c.getInputStream();

            byte[] buffer = new byte[1024];
            int len1 = 0;
            // The read happens before the cancel check, so the chunk read when cancelled is not
            // written, and the loop then exits normally.
            while ((len1 = is.read(buffer)) != -1 && !cancelled ) {
                fos.write(buffer, 0, len1);
                downloaded += len1;
            }
            } finally {
                // The nested finally closes the input and disconnects even if closing the file
                // throws.
                try { fos.close(); } finally {
                    if(is != null) is.close();
                    c.disconnect();
                }
            }
		} catch (Exception e) {
            AltAir.log("UpdateAPP", "Update error! " + e.getMessage());
            AltAir.logExceptionTagged("UpdateAPP", e);
            failed = true;
            errorMessage = e.getMessage();
            return null;
        }
		// Set only after the streams are closed, so the Handler never acts on a file still being
		// written.
		phase = State.finished;
		return null;
   }


	@Override
	protected Void doInBackground(String... args) {
		return download(args);
	}

    public void setContext(Context context) {
		this.context = context;
		
	}
    
   /**
    * The downloaded archive must pass matchesInstalledPackage before the system installer is
    * opened; otherwise an alert is shown.
    */
   void installApk(String path)
   {
      if(!matchesInstalledPackage(path))
      {
         AltAir.log("UpdateAPP", "Update package does not match the installed application");
         AlertDialog.Builder builder = new AlertDialog.Builder(context);
         builder.setTitle(R.string.updates);
         builder.setMessage("The downloaded update could not be verified");
         builder.setCancelable(true);
         builder.show();
         return;
      }
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
      // Needed because the stored context may not be an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
      context.startActivity(intent);
   }

   /**
    * True only when the archive can be read, has signatures and the installed package name, and
    * its signature set equals the installed one. HashSet comparison ignores order, and a missing
    * installed package gives false.
    */
   private boolean matchesInstalledPackage(String path)
   {
      PackageManager pm = context.getPackageManager();
      PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
      if(archive == null || archive.signatures == null || archive.signatures.length == 0
            || !context.getPackageName().equals(archive.packageName))
         return false;
      try {
         PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
         return installed.signatures != null
               && new HashSet<Signature>(Arrays.asList(installed.signatures))
                     .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
      } catch (PackageManager.NameNotFoundException e) {
         return false;
      }
   }


   
   static int[] parseVersionParts(String s) {

       int[] ret = new int[4];
       String[] segments = s.split("\\.");

       for (int i = 0; i < ret.length && i < segments.length; i++) {
           try {
               ret[i] = Integer.parseInt(segments[i]);
           } catch (NumberFormatException e) {
               ret[i] = 0;
           }
       }
       return ret;
   }
}
