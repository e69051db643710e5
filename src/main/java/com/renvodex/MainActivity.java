/*
 * Launcher activity that gets write access to external storage, shows a blocking progress dialog
 * and, on a worker thread, copies the packaged "Android" asset tree to external storage unless the
 * .obb found in the installed package is already there. It then runs the one-time save restore and
 * starts the activity named by the "enter_name" meta-data, finishing itself. onCreate asks for the
 * permission, and doit runs either at once or from the permission callback. The worker thread
 * reports back through messageListener with message 0, whose handler reads package_name and
 * class_name, which doit sets before the thread starts.
 */
package com.renvodex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MainActivity extends Activity
{
    /**
     * The handler is created on the UI thread, so message 0 sent from the worker thread is handled
     * there, where the dialog can be dismissed and the activity started; other codes are ignored.
     */
    private Handler messageListener = new Handler(){
		public void handleMessage(Message msg) {
			Log.e("sjb", "发过来什么消息：" + msg.what);
			switch (msg.what) {
			case 0:
				pd.dismiss();
				ToActivity(new String[]{package_name, class_name });
				break;
			default:
				break;
			}
		}
    };
    ActivityInfo activityinfo;
    String package_name;
    String class_name;
    ProgressDialog pd;
    
    
    /**
     * target holds the package name at index 0 and the activity class at index 1; finishing
     * afterwards removes this launcher from the back stack so Back does not return to it.
     */
    private void ToActivity(String[] target){
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(target[0], target[1]));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		this.finish();
    }
	
    /**
     * Copies an asset path into dstPath and keeps the asset-relative path, so srcPath "Android"
     * with dstPath "/sdcard/" lands under "/sdcard/Android/". An asset counts as a directory only
     * when list returns names, so an empty asset directory is opened as a file. Errors are printed
     * and swallowed, so the caller cannot tell that a copy failed.
     */
    private void copyAssetsToDst(Context context, String srcPath, String dstPath) {

    	if (!dstPath.endsWith(File.separator)) {
    		dstPath += File.separator;
    	}
    	
    	Log.i("sjb", srcPath + " ==》" + dstPath);
    	
    	try {
    		String fileNames[] = context.getAssets().list(srcPath);//获取assets目录下的所有文件及目录名
    		if (fileNames.length > 0) {//如果是目录
    			File file = new File(dstPath + srcPath);
    			file.mkdirs();///创建目录后递归复制
    			for (String fileName : fileNames) {
    				// Each child recurses with the same dstPath because srcPath itself carries the
    				// growing relative path.
    				copyAssetsToDst(context, srcPath + "/" + fileName, dstPath);
    			}
    		}
    		else {// 如果是文件
    			File file = new File(dstPath + srcPath);
    			InputStream is = context.getAssets().open(srcPath);
    			BufferedInputStream bis = new BufferedInputStream(is);
				// FileOutputStream replaces any existing file at this path.
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				byte[] temp = new byte[1024];
				int i = 0;
				try {
					while ((i = bis.read(temp)) > 0) {
						bos.write(temp, 0, i);
					}
					bos.flush();
				} catch (IOException e) {
					// A part copy left here would pass obbIsExists as a whole one.
					file.delete();
					// Rethrowing after the delete lets the outer catch print the error, while
					// finally still closes both streams.
					throw e;
				} finally {
					is.close();
					bos.close();
				}
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Returns the external storage root with exactly one trailing separator, so callers can append
     * relative paths directly.
     */
    public static String getSDPath(){
    	String sd_path = Environment.getExternalStorageDirectory().getPath();
        Log.i("sjb", "getSDPath路劲是什么：" + sd_path);
        return sd_path.endsWith(File.separator) ? sd_path : sd_path + File.separator;
    }

    /**
     * Extracts each entry of a zip stored in assets into destDir and keeps entry names as relative
     * paths. When blOverride is false, existing files and directories are left untouched.
     * Directories are made with mkdir, so a parent must already exist or come earlier in the zip.
     * Errors are printed, not thrown.
     */
    public static void unZip(Context ctx, String sourceZipFile,String destDir, boolean blOverride) {
    	if (!destDir.endsWith(File.separator)) {
            destDir += File.separator;
        }
        File destFile = new File(destDir);
        if (!destFile.exists()) {
        	destFile.mkdirs();
        }
        
        InputStream is = null;
        ZipInputStream zipIS = null;
        BufferedInputStream bis = null;
        try {
        	is = ctx.getAssets().open(sourceZipFile);
	        
	    	zipIS = new ZipInputStream(is);
	    	bis = new BufferedInputStream(zipIS);
	    	ZipEntry zipEntry = zipIS.getNextEntry();

	    	// A single 1 MiB buffer is reused for every entry.
	    	byte[] temp = new byte[1024*1024];
	    	while(zipEntry!=null){
                if(zipEntry.isDirectory()){ //child directory exists inside 
                	File zipEntryFile = new File(destDir + zipEntry.getName());
            		// Directory
                    if (blOverride || !zipEntryFile.exists()) {
                    	zipEntryFile.mkdir();
                    }
                }
                else{
                	File zipEntryFile = new File(destDir + zipEntry.getName());
                	// File
                	if (blOverride || !zipEntryFile.exists()) {
                		zipEntryFile.createNewFile();
                		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(zipEntryFile));
                		int i = 0;
                		try {
                			// ZipInputStream reports end of data at the end of the current entry,
                			// so this loop copies exactly one entry per pass.
                			while ((i = bis.read(temp)) > 0) {
                				bos.write(temp, 0, i);
                			}
                			bos.flush();
                		} catch (IOException e) {
                			zipEntryFile.delete();
                			throw e;
                		} finally {
                			bos.close();
                		}
                	}
                }
                // Moving to the next entry closes the current one.
                zipEntry = zipIS.getNextEntry();
            }
	    } 
        catch (IOException e) {
	    	e.printStackTrace();
	    }
        finally {
	    	try {
	    		if (bis != null) {
	    			bis.close();
	    			zipIS.close();
	    			is.close();
	    		}
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    	}
	    }
    }
    /**
     * Shows a non-cancelable, indeterminate dialog and reads the target class from this activity's
     * "enter_name" meta-data before starting the copy and restore on a worker thread.
     */
    public void doit(){
    	pd = ProgressDialog.show(this, "初始化", "解压数据包中，请耐心等待...", true, false);
    	
    	try {
    		activityinfo =this.getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}
    	package_name = this.getPackageName();
    	class_name = activityinfo.metaData.getString("enter_name");
    	
    	new Thread() {
    		public void run() {
    			try {
	    	    	//判断obb是否已存在（存在则不再复制）
	    	    	if (!obbIsExists()) {
	    	    		copyAssetsToDst(MainActivity.this, "Android", getSDPath());
					}
					SmartDataRestoreForYou.RestoreDataSave(MainActivity.this);
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					// Sent in finally, so the dialog closes and the launch happens even when
					// copying or restoring throws.
					messageListener.sendEmptyMessage(0);
				}
    		};
    	}.start();
    }
    //从apk包里读取obb的名称
    public String get_obb_fullpath(String _apkPath){
    	// Returns the name of the first non-directory entry ending in ".obb" with the first
    	// "assets/" removed, so "assets/Android/obb/x/main.obb" becomes "Android/obb/x/main.obb".
    	// That is the same path copyAssetsToDst writes under the storage root. Returns null when
    	// there is no such entry or the zip cannot be read.
    	ZipFile zf;
		try {
			zf = new ZipFile(_apkPath);
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while(entries.hasMoreElements()){
				ZipEntry ze = entries.nextElement();
				if (!ze.isDirectory()) {
					if (ze.getName().endsWith(".obb")) {
						String str = ze.getName();
						str = str.replaceFirst("assets/", "");
						Log.i("sjb", "get_obb_fullpath=" + str);
						zf.close();
						return str;
					}
				}
			}
			zf.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }
    //sjb是否存在 false 为sjb需要解压
    public boolean obbIsExists(){
    	// Returns true only when the packaged obb already exists under external storage. With no
    	// packaged obb it returns false and changes nothing. When the obb is missing, it first
    	// deletes the entries directly inside getObbDir so that older files do not stay beside the
    	// new copy. Any exception gives false.
    	boolean obb_exists = false;
    	try {
    		String get_obb_fullpath_from_assets = get_obb_fullpath(this.getPackageResourcePath());
        	
            if (get_obb_fullpath_from_assets==null || get_obb_fullpath_from_assets=="") {
    			Log.i("sjb", "get_obb_fullpath_from_assets=" + get_obb_fullpath_from_assets);
    			Log.i("sjb", "assets's sjb no exists, this maybe only restore save for you!");
            	return obb_exists;
            }
            File f=new File(getSDPath()+get_obb_fullpath_from_assets);
            Log.i("sjb", "new sjb path=" + f.toString());
            if(f.exists()){
            	Log.i("sjb", "sjb already exists");
            	return true;
            }else{
            	//先清空老旧的文件目录
            	File[] files = getObbDir().listFiles();
            	for (File oldFile : files) {
            		Log.i("sjb", "delete old obb =》" + oldFile);
            		oldFile.delete();
            	}
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
    	Log.i("sjb", "sjb no exists, and unsjb");
    	return obb_exists;
    }
    
    /**
     * Hides the status and navigation bars in sticky immersive mode and keeps the screen on during
     * the long copy; no content view is set, so the progress dialog is the only UI.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY //0x00001000
                | View.SYSTEM_UI_FLAG_FULLSCREEN //0x00000004，表示Activity全屏显示,且状态栏被隐藏覆盖掉
            	| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; //0x00000002,隐藏虚处按键（例如有些手机会用虚拟按键来代替物理按键）
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        attributes.systemUiVisibility = uiOptions; //状态栏隐藏（这是当状态栏可见时由用户触发清空的）
        getWindow().setAttributes(attributes);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	verifyStoragePermissions(this);
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Request code 8 matches verifyStoragePermissions, and only the first result, the write
        // permission, is checked; a denial just shows a toast and nothing else runs.
        if (requestCode == 8 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	        doit();
        } else {
	        Toast.makeText(this, "没有获得权限", Toast.LENGTH_SHORT).show();
        }
    }

    public void verifyStoragePermissions(Activity act) {
        // Below Android 6.0 permissions are granted at install time, so doit runs at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || act.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
        	doit();
        } else {
            act.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 8);
        }
    }
}
