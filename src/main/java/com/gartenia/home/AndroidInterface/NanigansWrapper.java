/*
 * Serves as the Unity player activity and holds static helpers that Unity's C# side calls; results
 * go back through UnitySendMessage, mostly to the "Engine" object. onCreate fills the static
 * context fields that many helpers read, so it must run before them, and InitializeFirehose must
 * likewise run before SendDataToKinesis. The location helpers share one static LocationManager and
 * one listener and use only the network provider. The share helpers launch choosers under one
 * request code, and onActivityResult then reports the platform label stored in platformSharedTo.
 * The remaining helpers read device data or turn permission results and Bundles into JSON.
 */
package com.gartenia.home.AndroidInterface;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kinesisfirehose.AmazonKinesisFirehose;
import com.amazonaws.services.kinesisfirehose.AmazonKinesisFirehoseClient;
import com.amazonaws.services.kinesisfirehose.model.PutRecordBatchRequest;
import com.amazonaws.services.kinesisfirehose.model.Record;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class NanigansWrapper extends UnityPlayerActivity {
	/**
	 * Request codes compared in onActivityResult. SHOW_SHARE_OPTIONS_REQUEST_CODE ends a share and
	 * sends ShareCompleted. INSERT_IMAGE, on RESULT_OK, calls showShareOptions again using the
	 * extras of the returned intent.
	 */
	private static final int INSERT_IMAGE               = 3;
    private static final int SHOW_SHARE_OPTIONS_REQUEST_CODE   = 4;
	private static final int PINTEREST_REQUEST_CODE     = 8772;
	/**
	 * Values for the shareType argument of showShareOptions: 1 shares plain text, 2 shares an
	 * image file, and any other value returns without sharing.
	 */
	private static final int SHARE_TYPE_IMAGE 		 = 2;
	private static final int SHARE_TYPE_TEXT 		 = 1;
	/**
	 * Extra keys that showShareOptions writes into its share intent and that the INSERT_IMAGE
	 * branch of onActivityResult reads from the result intent.
	 */
	private static final String INTENT_SHARE_TYPE    = "com.gartenia.designhome.sharetype";
	private static final String INTENT_SHARE_PATH    = "com.gartenia.designhome.sharepath";
  /**
   * Application context set in onCreate and used for Firehose credentials, package lookups, the
   * content resolver and the free-space queries; it is null before onCreate runs.
   */
  public static Context mContext;
	private static Context staticContext;
	/**
	 * uri and uriString hold the data URI of the intent that launched the activity; uriString
	 * stays "" when that intent has no data.
	 */
	private static String uriString = "";
	private static Uri uri;
	private static String pinterestUsername = "Unknown";
    private static String pinUserData;
	private static String user_id;
    /**
     * Label of the share target set in showShareOptions and sent to Unity with ShareCompleted;
     * onActivityResult turns null into "error".
     */
    private static String platformSharedTo = "";
    private static final String PINTEREST_PACKAGE = "com.pinterest"; //the Package for Pinterest components
    /**
     * Set only by InitializeFirehose and null until that call.
     */
    private static AmazonKinesisFirehose firehoseClient = null;
    /**
     * Shared by all location helpers. onCreate sets it, and the start and last-known helpers fetch
     * it through staticContext if it is still null.
     */
    private static LocationManager locationManager = null;
    /**
     * The listener last registered by StartUpdatingLocationAndroid, kept so
     * StopUpdatingLocationAndroid can unregister it.
     */
    private static LocationListener locationListener = null;

	public static String GetDeviceModel(){
		return android.os.Build.MODEL;
	}

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override 
    protected void onDestroy()
    {
        super.onDestroy();
    }    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState){
    	super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		staticContext = this;//store a static reference to this activity, for use when called from C#
    	Intent intent = getIntent();
		String action = intent.getAction();
		// Only the data URI of the launching intent is kept in the static fields.
		uri = intent.getData();
		if(uri != null){
			uriString = uri.toString();
		}
		//following is necessary to avoid android.os.FileUriExposedException
		Log.w("Nanigans", "Enable VMPolicy");
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
    }
	@SuppressWarnings("ResultOfMethodCallIgnored")
    private static File saveBitmapToFile(Bitmap bitmap, String path){
		File dir = new File(path);
		if (!dir.exists()) dir.mkdir();
		File file = new File(dir,"share.jpg");
		if(file.exists())
			file.delete();	

			try{
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out); //100-best quality
				out.flush();
				out.close();
			}catch (IOException e){
				e.printStackTrace();
		}
		return file;
	}

    /**
     * Regions.valueOf takes the enum constant name, such as "US_EAST_1", and throws
     * IllegalArgumentException for any other string before a client is built. The credentials
     * provider needs mContext, so this must run after onCreate. The new client replaces any
     * earlier one.
     */
    public static void InitializeFirehose (String identityPoolID, String regionName){
        Regions region = Regions.valueOf(regionName);

        CognitoCachingCredentialsProvider cognitoProvider =
                new CognitoCachingCredentialsProvider(
                        mContext,
                        identityPoolID, // Identity Pool ID
                        region // Region
                );

        firehoseClient =
                new AmazonKinesisFirehoseClient(cognitoProvider);

        Log.i("Nanigans", "Finished Firehose Initialization");
    }

    /**
     * Sends the bytes as one Firehose record in a single PutRecordBatch call and returns true only
     * when the response reports zero failed records. Any exception, including the
     * NullPointerException raised when InitializeFirehose never ran, is logged, its stack trace is
     * sent to Engine.OnFirehoseExceptionCaught, and false is returned. A batch with failed records
     * also returns false, but sends no message.
     */
    public static boolean SendDataToKinesis(byte[] data, String kinesisStreamName){
        // Create put record request
        PutRecordBatchRequest putRecordBatchRequest =
                new PutRecordBatchRequest();
        putRecordBatchRequest.setDeliveryStreamName(kinesisStreamName);

        // With numRecords at 1, the loop builds exactly one record that wraps the whole byte
        // array; a larger count would repeat the same bytes in each record.
        int numRecords = 1;

        List<Record> recordList =
                new ArrayList<Record>(numRecords);

        for (int j = 0; j < numRecords; j++) {
            // Create put record request entry
            Record record = new Record();
            record.setData(ByteBuffer.wrap(data));
            recordList.add(record);
        }

        putRecordBatchRequest.setRecords(recordList);
        try {
            if(firehoseClient.putRecordBatch(putRecordBatchRequest).getFailedPutCount() <= 0){
                return true;
            }
        } catch(Exception e) {
            Log.i("Nanigans", "Firehose Error. " + e.getLocalizedMessage());
            UnityPlayer.UnitySendMessage("Engine", "OnFirehoseExceptionCaught", Log.getStackTraceString(e));
        }


        return false;
    }

    /**
     * Reports only whether the network provider is enabled. It returns false if locationManager is
     * still null, because this helper does not fetch the manager lazily.
     */
    public static boolean LocationEnabled(){
        if(locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One-shot request: the listener stops updates after its first fix. Each call removes the
     * earlier listener before replacing locationListener.
     */
    public static void StartUpdatingLocationAndroid(){

        // Acquire a reference to the system Location Manager
        if(locationManager == null){
            // staticContext must already be set by onCreate, or this lookup throws.
            locationManager = (LocationManager)staticContext.getSystemService(Context.LOCATION_SERVICE);
        }

        StopUpdatingLocationAndroid();
        // Define a listener that responds to location updates
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Sends latitude and longitude joined by one space, e.g. "40.4168 -3.7038"; a null
                // fix sends "" to Engine.OnLocationReceived.
                String latitudeLongitude = "";

                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    latitudeLongitude = location.getLatitude() + " " + location.getLongitude();

                }

                UnityPlayer.UnitySendMessage("Engine", "OnLocationReceived", latitudeLongitude);
                StopUpdatingLocationAndroid();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.i("Nanigans", "OnStatusChanged: " + provider + " " + status);
            }

            public void onProviderEnabled(String provider) {
                Log.i("Nanigans", "OnProviderEnabled: " + provider);
            }

            public void onProviderDisabled(String provider) {
                Log.i("Nanigans", "OnProviderDisabled: " + provider);
            }
        };

        // Minimum time and distance of 0 request updates as soon as they are available. Passing
        // the main Looper delivers the callbacks on the main thread, so the calling thread needs
        // no Looper of its own. A SecurityException from missing location permission lands in the
        // catch, which leaves no updates and sends no message to Unity.
        try {
            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());

        } catch (Exception e) {
            Log.i("Nanigans", "Location exception");
            e.printStackTrace();
        }
    }

    /**
     * Returns the network provider's cached fix in the same "latitude longitude" format, or ""
     * when there is no fix or the lookup throws. It never starts updates.
     */
    public static String GetLastKnownLocation(){
        String latitudeLongitude = "";
        // Acquire a reference to the system Location Manager
        if(locationManager == null){
            locationManager = (LocationManager)staticContext.getSystemService(Context.LOCATION_SERVICE);
        }

        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                latitudeLongitude = location.getLatitude() + " " + location.getLongitude();
            }

        } catch (Exception e){
            Log.i("Nanigans", "Last Known Location Exception");
            e.printStackTrace();
        }

        return latitudeLongitude;

    }

    //This is a listener using the OnLocationChanged callback
    public class MyLocationListener implements LocationListener{
 
        /**
         * Sends the fix to Engine.OnLocationReceived in the same "latitude longitude" format as
         * the anonymous listener, and also logs a readable line.
         */
        public void onLocationChanged(Location loc){
            double latitude = loc.getLatitude();
            double longitude = loc.getLongitude();
            String text = "My current location is: " +
                    "Latitude = " + loc.getLatitude() +
                    " Longitud = " + loc.getLongitude();
            String latitudeLongitude = loc.getLatitude() + " " + loc.getLongitude();
            Log.i("Nanigans", text);

            UnityPlayer.UnitySendMessage("Engine", "OnLocationReceived", latitudeLongitude);
            locationManager.removeUpdates(locationListener);

        }
 
        public void onProviderDisabled(String provider){
            Log.i("Nanigans", "OnProviderDisabled: " + provider);
        }
        public void onProviderEnabled(String provider){
            Log.i("Nanigans", "OnProviderEnabled: " + provider);
        }
        public void onStatusChanged(String provider, int status, Bundle extras){
            Log.i("Nanigans", "OnStatusChanged: " + provider + " " + status);
        }
    }

    /**
     * Does nothing until both the manager and a listener exist, so it can run before any
     * StartUpdatingLocationAndroid call.
     */
    public static void StopUpdatingLocationAndroid(){
        if(locationManager == null || locationListener == null) return;
        Log.i("Nanigans", "StopUpdatingLocationAndroid Called");
        locationManager.removeUpdates(locationListener);
    }
    /**
     * Returns Base64 of the SHA-1 digest of the first signing certificate. Base64.DEFAULT adds a
     * trailing newline: 20 digest bytes give 28 characters plus "\n".
     * Returns "" on failure.
     */
    public static String GetMD5SignatureHash(){
        String keyHash = "";
        try {
            // mContext must be set by onCreate. A null context or an empty signatures array throws
            // inside the try and leaves the "" result.
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature signature = info.signatures[0];
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(signature.toByteArray());
            keyHash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            Log.i("Nanigans", "Key Hash: " + keyHash);
        } catch (Exception e) {
            Log.i("Nanigans", "Signature exception");
            e.printStackTrace();
        }


        return keyHash;
    }
	public static String GetAmazonAdId(){
		String adID = "error";
		// Returns "error" when the "limit_ad_tracking" setting is absent, because getInt throws
		// SettingNotFoundException before the id is read. The tracking flag is only logged, never
		// returned. Needs staticContext from onCreate.
		try {
			ContentResolver cr = staticContext.getContentResolver();
			int isLATenabled = Settings.Secure.getInt(cr, "limit_ad_tracking");
			Boolean isLAT = (isLATenabled != 0); //if LAT is nonzero, then the user has enabled it
			Log.i("AmazonHome", isLAT.toString());
			adID = Settings.Secure.getString(cr, "advertising_id");
			Log.i("AmazonHome", adID);

		} catch (Settings.SettingNotFoundException e) {
			Log.i("AmazonHome", "Not Supported Version");
		}
		return adID;
	}
	
	/**
	 * Logs a multi-line report of device, native-heap and Java-heap memory. It returns
	 * "totalMem|privateDirty|pss": total device bytes, then this process's private dirty and PSS
	 * totals in kB, e.g. "3221225472|51200|80000".
	 */
	public static String GetMemoryUsage(){
	    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
	    ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
	    activityManager.getMemoryInfo(mi);
	    // The long division runs before the value widens to double, so fractions are lost:
	    // 3,500,000,000 bytes / 1,048,576 gives 3337.0, not 3337.86.
	    double availableMegs = mi.availMem / 1048576L; //converts from bytes to mb
	    double totalMegs = mi.totalMem/1048576L;
	    // Casting totalMem to double keeps the fraction: 1 GiB available out of 4 GiB gives 25.0.
	    double percentAvail = mi.availMem / (double)mi.totalMem * 100.0;

		String newLine = System.lineSeparator();
		String beginMessage = "Native Memory Stats Begin" + newLine + newLine;
		String dividerLine = "_________________________" + newLine;
		String classTotalDeviceMemory = "Total Device Memory(mb): " + totalMegs + newLine;
		String classAvailableMemory = "Available memory(mb): " + availableMegs + newLine;
		String classPercentAvail = "Percent available: " + percentAvail + newLine;
		String classAndroidDebugHeader = "From Android.os.Debug:" + newLine;
		String classAndroidDebugHeap = "heap(kB): " + Debug.getNativeHeapSize()/1024 + newLine;
		String classAndroidDebugAlloc = "heapAlloc(kB): " + Debug.getNativeHeapAllocatedSize()/1024 + newLine;
		String classAndroidDebugFree = "free(kB): " + Debug.getNativeHeapFreeSize()/1024 + newLine;
		String classRuntimeHeader = "From Runtime:" + newLine;
		Runtime rt = Runtime.getRuntime();
		long usedMem = (rt.totalMemory() - rt.freeMemory()) / 1048576L;
		long maxHeapSizeInMB = rt.maxMemory() / 1048576L;
		String classRuntimeMaxHeap = "maxHeapSize (mb): " + maxHeapSizeInMB + newLine;
		String classRuntimeTotalHeap = "totalHeapSize (mb): " + rt.totalMemory() / 1048576L + newLine;
		String classRuntimeFreeMem = "freeMemory (mb): " + rt.freeMemory() / 1048576L + newLine;
		String classRuntimeUsedMem = "Used memory (mb): " + usedMem + newLine;
		// Heap still open to the app is maxMemory minus (total minus free), all in whole MB; e.g.
		// a 512 max with 180 used gives 332.
		long availHeapSizeInMB = maxHeapSizeInMB - usedMem;
		String classRuntimeAvailable = "availHeapSizeInMB: " + availHeapSizeInMB + newLine + newLine + newLine;
		String createMemoryString = beginMessage + dividerLine + classTotalDeviceMemory + classAvailableMemory + classPercentAvail +
				dividerLine + classAndroidDebugHeader + dividerLine + classAndroidDebugHeap + classAndroidDebugAlloc + classAndroidDebugFree +
				dividerLine + classRuntimeHeader + dividerLine + classRuntimeMaxHeap + classRuntimeTotalHeap + classRuntimeFreeMem + classRuntimeUsedMem + classRuntimeAvailable;

		Log.d("NativeMemory", createMemoryString);

		// Querying only this process's pid returns a one-element array, which is read at index 0
		// below.
		Debug.MemoryInfo[] amemoryInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
		return Long.toString(mi.totalMem) + '|' + Integer.toString(amemoryInfo[0].getTotalPrivateDirty()) + '|' + Integer.toString(amemoryInfo[0].getTotalPss());
	}

    /**
     * Copies the image at path into the MediaStore with insertImage and sends it, with the
     * description text, straight to the Pinterest app package. It uses the share request code, so
     * onActivityResult sends ShareCompleted. A FileNotFoundException from insertImage is swallowed
     * and no share starts.
     */
    public static void showPinterestShareOption(String text, String path){
        Log.w("Nanigans", "Sharing To Pinterest");
        File file = new File(path);
        try {
            /* Uri with temp image */
            Uri uri = null;

            String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), path, "shareImage.png", "Share text");
            uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage("com.pinterest");
            intent.putExtra("com.pinterest.EXTRA_DESCRIPTION", text);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            UnityPlayer.currentActivity.startActivityForResult(intent,SHOW_SHARE_OPTIONS_REQUEST_CODE);
        }
        catch (FileNotFoundException e) {
        }
    }

    public static void showShareOptions(int shareType, String text, String path){
        Log.w("Nanigans", "NanigansWrapper::showShareOptions()" + "imagePath:" + path);
        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intentShare.putExtra(INTENT_SHARE_TYPE, shareType);
        boolean bOpenChooser = false;
        Intent chooserIntent = null;
        if (shareType == SHARE_TYPE_TEXT) {
            if ( text.isEmpty() ) return;

            intentShare.setType("text/plain");
            intentShare.putExtra(Intent.EXTRA_TEXT, text);
            intentShare.putExtra(Intent.EXTRA_SUBJECT, text);
            platformSharedTo = "Other";

        } else {
            if (shareType != SHARE_TYPE_IMAGE || path == null || path.length() == 0) return;

            intentShare.setType("image/*");
            Uri imageURI;
            File imageFile = new File(path);
            if (!text.isEmpty())     intentShare.putExtra(Intent.EXTRA_TEXT, text);
            if (!path.isEmpty())     intentShare.putExtra(INTENT_SHARE_PATH, path);

            imageURI = Uri.fromFile(imageFile);
            intentShare.putExtra(Intent.EXTRA_STREAM, imageURI);

            // Build a custom chooser with one targeted share intent per matching activity
            final List<ResolveInfo> activityList = mContext.getPackageManager().queryIntentActivities(intentShare, PackageManager.MATCH_DEFAULT_ONLY|PackageManager.GET_RESOLVED_FILTER);
            if (!activityList.isEmpty()){
                // Example: 3 matching activities make entry 0 the firstIntent and set intents to
                // {entry 1, entry 2}. With a single match the array is empty.
                int nTotalAppActivities = activityList.size();
                Intent firstIntent = new Intent(Intent.ACTION_SEND);
                Intent[] intents = new Intent[nTotalAppActivities-1];
                File file = new File(path);
                try {
                    String[] imageProjection= {MediaStore.Images.Media._ID};
                    // Looks for an existing MediaStore image whose title equals the file name.
                    // Only when none is found is the file inserted and its content Uri used. Any
                    // failure, such as a null cursor, is logged and the file Uri is kept.
                    Cursor cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            imageProjection,
                            "title=?",
                            new String[]{file.getName()},
                            null);
                    // insert the image into the media store if it is not there yet
                    if (cursor.getCount() == 0){
                        String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(), path, file.getName(), text);
                        if (url != null)
                            imageURI = Uri.parse(url);
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.w("sharetest", e.toString() );
                    e.printStackTrace();
                }
                for (int i = 0; i < nTotalAppActivities; i++) {
                    ResolveInfo resolveInfo = activityList.get(i);
                    String packageName = resolveInfo.activityInfo.packageName;
                    ComponentName toIntent = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    Intent targetedShareIntent= new Intent(android.content.Intent.ACTION_SEND);
                    targetedShareIntent.putExtra(Intent.EXTRA_STREAM, imageURI);
                    // Package and component are pinned only up to Android 9 (API 28); on later
                    // versions each targeted intent carries just the type, stream and text.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) targetedShareIntent.setPackage(packageName);
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) targetedShareIntent.setComponent(toIntent);
                    targetedShareIntent.setType("image/*");
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    // The substring checks run in this order and the first match wins, so a
                    // package containing both "mail" and "facebook" is labelled Mail. Gmail
                    // ("android.gm") and other mail apps also receive the text as the subject.
                    if( packageName.contains("twitter")){
                        platformSharedTo = "Twitter";
                    }else if(packageName.contains("android.gm")){
                        platformSharedTo = "Mail";
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                    }else if(packageName.contains("mail")){
                        platformSharedTo = "Mail";
                        targetedShareIntent.putExtra(Intent.EXTRA_SUBJECT, text);
                    }else if(packageName.contains("facebook")){
                        platformSharedTo = "Facebook";
                    }else if(packageName.contains("mms")){
                        platformSharedTo = "Message";
                    }else if(packageName.contains("sms") ){
                        platformSharedTo = "Message";
                    }else if(packageName.contains("pinterest")){
                        platformSharedTo = "Pinterest";
                    }else{
                        platformSharedTo = "Other";
                    }
                    if (i == 0) firstIntent = targetedShareIntent;
                    else {
                        intents[i-1] = targetedShareIntent;
                    }
                }
                // The chooser wraps firstIntent, and EXTRA_INITIAL_INTENTS adds the remaining
                // targeted intents as extra entries.
                chooserIntent = Intent.createChooser(firstIntent, "Share via");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                bOpenChooser = true;
            }
        }

        // bOpenChooser stays false for text shares and for image shares with no matching app; in
        // those cases the generic chooser over intentShare is shown.
        if (bOpenChooser == false){
            UnityPlayer.currentActivity.startActivityForResult(Intent.createChooser(intentShare, "Share via"),SHOW_SHARE_OPTIONS_REQUEST_CODE);
        } else
            UnityPlayer.currentActivity.startActivityForResult(chooserIntent,SHOW_SHARE_OPTIONS_REQUEST_CODE);

        Log.w("sharetest", "Platform in Share Options: " + platformSharedTo);
    }

    public static void shareLog(String filePath){

        Uri uri = Uri.fromFile(new File(filePath));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Log"));

    }

    public static void PrintString(){
        Log.w("Nanigans", "print test string");
    }


	/**
	 * Forwards the result to Engine.onRequestPermissionsResult as JSON, e.g.
	 * {"requestCode":5,"permissions":["android.permission.CAMERA"],"grantResults":[true]}. A grant
	 * is true only for PERMISSION_GRANTED. On a JSONException the trace is printed and whatever
	 * was added so far is still sent.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.w("Nanigans", "Request Code: " + requestCode);
		Log.w("Nanigans", "Total Permissions: " + permissions.length);

		for(int x = 0; x < permissions.length; x++){
			Log.w("Nanigans", "Permission: " + permissions[x]);
		}


		JSONObject parameters = new JSONObject();
		try {
			parameters.put("requestCode", requestCode);

			JSONArray jPermissions = new JSONArray();

			for(final String permission : permissions){
				jPermissions.put(permission);
			}

			JSONArray jGrants = new JSONArray();

			for(int grant : grantResults){
				boolean bGranted = (grant == PackageManager.PERMISSION_GRANTED) ? true : false;

				jGrants.put(bGranted);
			}

			parameters.put("permissions", jPermissions);
			parameters.put("grantResults", jGrants);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		UnityPlayer.UnitySendMessage("Engine", "onRequestPermissionsResult", parameters.toString());
	}

	/**
	 * Opens the system details screen for this app's package, using a package: URI built from the
	 * current Unity activity.
	 */
	public static void GoToAppSetting(){
		Log.w("Nanigans", "Go to App Setting");

		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		Uri uri = Uri.fromParts("package", UnityPlayer.currentActivity.getApplicationContext().getPackageName(), null);
		intent.setData(uri);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	
	public static float GetValue(){
		Log.w("getvalue", "getting value");
		return 1;
	}
	
	public void TestNonstatic(){
		Log.w("NanTest", "In TestNonstatic");
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data == null)	Log.w("sharetest", "intent data null");

        // Share completion is reported whatever the resultCode, so Unity also hears about
        // cancelled shares, with the label that showShareOptions stored.
        if	(requestCode == SHOW_SHARE_OPTIONS_REQUEST_CODE){	// finished sharing

            Log.w("sharetest", "ShareResultOkay");
            if(platformSharedTo == null){
                platformSharedTo = "error";
            }
            Log.w("sharetest", "Platform: " + platformSharedTo);
            UnityPlayer.UnitySendMessage("Engine", "ShareCompleted", platformSharedTo);


            Log.w("sharetest", "share done, here's intent data...");


        } else if (requestCode == INSERT_IMAGE) {
            Log.w("sharetest", "request code: " + requestCode);
            if (resultCode == RESULT_OK) {

                // Runs only for INSERT_IMAGE with RESULT_OK and rebuilds the share from the
                // returned intent's extras. shareType defaults to 0, which showShareOptions treats
                // as no share. A null data intent throws inside the try and the trace is printed.
                try {
                    int shareType;
                    String text = "";
                    String path = "";
                    shareType = data.getIntExtra(INTENT_SHARE_TYPE, 0);
                    text = data.getStringExtra(Intent.EXTRA_TEXT);
                    path = data.getStringExtra(INTENT_SHARE_PATH);

                    showShareOptions(shareType, text, path);



                } catch (Exception exc){ 	exc.printStackTrace();	    }


            }
        }

    }

    /**
     * Usable bytes on the cache directory's volume, in whole MB by integer division: 5,368,709,120
     * bytes gives 5120. Needs mContext from onCreate.
     */
    public static long getHardDriveFreeSpaceCacheMB() {
        File dir = new File(mContext.getCacheDir().getPath());
        return dir.getUsableSpace() / 1024L / 1024L;
    }

    /**
     * Uses the same whole-MB calculation for the volume that holds the files directory.
     */
    public static long getHardDriveFreeSpaceFilesMB() {
        File dir = new File(mContext.getFilesDir().getPath());
        return dir.getUsableSpace() / 1024L / 1024L;
    }

    /**
     * Throws for a null Bundle and otherwise serialises it recursively; e.g. a Bundle with "a"=1
     * and "b"={"x","y"} becomes {"a":1,"b":["x","y"]}. Key order follows keySet iteration. A
     * JSONException is swallowed, and whatever the stringer has written by then is returned.
     */
    public static String convertBundleToJSON(Bundle bundle) throws IllegalArgumentException {
        if (bundle == null) throw new IllegalArgumentException("bundle can not be null");

        JSONStringer stringer = new JSONStringer();
        try {
            convertObjectToJSON(stringer, bundle);

        } catch (JSONException jsonE) {}

        return stringer.toString();
    }

    /**
     * null becomes JSON null, Bundles become objects, and Java arrays (primitive ones too, through
     * reflection) and ArrayLists become arrays. Throwables become their stack-trace text, and
     * anything else goes to JSONStringer.value. List types other than ArrayList fall to that last
     * branch. Nested Bundles recurse to any depth.
     */
    private static void convertObjectToJSON(JSONStringer stringer, Object object) throws JSONException {
        if (object == null) {
            stringer.value(null);
        } else if (object instanceof Bundle) {
            Bundle bundle = ((Bundle) object);
            stringer.object();
            for (String key : bundle.keySet()) {
                stringer.key(key);
                convertObjectToJSON(stringer, bundle.get(key));
            }
            stringer.endObject();
        } else if (object.getClass().isArray()) {
            stringer.array();
            for (int i = 0, length = Array.getLength(object); i < length; i++) {
                convertObjectToJSON(stringer, Array.get(object, i));
            }
            stringer.endArray();
        } else if (object instanceof ArrayList<?>) {
            stringer.array();
            for (Object o : ((ArrayList) object)) {
                convertObjectToJSON(stringer, o);
            }
            stringer.endArray();
        } else if (object instanceof Throwable) {
            Throwable throwable = (Throwable)object;
            StringWriter sw = new StringWriter();
            throwable.printStackTrace(new PrintWriter(sw));
            stringer.value(sw.toString());

        } else {
            stringer.value(object);
        }
    }

}
