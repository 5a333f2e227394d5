/*
 * Downloads a zip package that sits beside a remote descriptor URL, checks free storage before the
 * download and again before extraction, unpacks the package into a target folder, and reports a
 * numeric result code to native code through CallbackUnzipPackageResult. onDownPackage picks a
 * temp folder with getDownloadTempPath, then a worker thread runs downZipFile,
 * getZipDecompressSize, getPathFreeSpace and Decompress in that order. Progress, alerts and
 * results are posted to three Handlers created with the object, so the object must be built on a
 * thread with a Looper, normally the UI thread. initParam or the four-argument constructor must
 * set the URL and unzip path before onDownPackage runs.
 */
package org.cocos2dx.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/*
	使用说明

    加到manifest权限
 	<uses-permission android:name="android.permission.INTERNET"/> 
	<uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/> 
 */

public class UpdateZipPackage {
	
	private Context m_context;
	private String m_url;	// 网络资源地址
	private String m_strUnZipPath;
	/**
	 * When true, the downloaded archive is deleted, but only after a successful extraction; failed
	 * runs leave it in the temp folder.
	 */
	private Boolean m_bRemoveZip;
    private List<String> m_zipNameAry = null;
    
    /**
     * Each result code arrives on the thread that owns handResult; failure paths send two codes in
     * a row, a specific cause followed by UZP_PACKAGE_FAILED.
     */
    public native static void CallbackUnzipPackageResult(int nResult);
    // 0 解压成功， 1 SDCard空间不足， 2 包解压所需空间不足， 3 其他
    public static final int UZP_SUCCESSED = 0;
    public static final int UZP_SDCARD_NOSPACE = 1;
    public static final int UZP_PACKAGE_NEED_NOSPACE = 2;
    public static final int UZP_PACKAGE_FAILED = 3;

    // 提示框
    Handler alertDlgHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        	String strMsg = (String) msg.obj;
        	
        	AlertDialog dialog = new AlertDialog.Builder(m_context)
                    .setTitle("下载包")
                    .setMessage(strMsg)
                    .setIcon(null)
                    
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).create();

            dialog.show();
        }
    };

    /**
     * Forwards msg.arg1 to native code, so CallbackUnzipPackageResult is always called from this
     * Handler's thread rather than from the download thread.
     */
    Handler handResult = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// 调用结果， 0 解压成功， 1 SDCard空间不足， 2 包解压所需空间不足， 3 其他
        	CallbackUnzipPackageResult(msg.arg1);
        }
    };

    private ProgressDialog m_pd = null;
    /**
     * Set by onDownPackage before the worker starts, and read by the worker to build the local
     * archive path.
     */
    private String m_strDownLoadTemp = null;        // 下载目录
    /**
     * Drives m_pd from msg.what as sent by downDialog: 0 cancels it, 1 replaces its text with
     * msg.obj, 2 shows it; any other value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
		        case 0:
		            m_pd.cancel();
		            break;
		        case 1:
		        	String strMsg = (String) msg.obj;
		            m_pd.setMessage(strMsg);
		            break;
		        case 2:
		            m_pd.show();
		            break;
            }
        }
    };

    /**
     * 空构造函数，使用前需调用initParam初始化参数
     */
    public UpdateZipPackage(Context ctx){
    	m_context = ctx;
    	// These empty values must be replaced through initParam before onDownPackage, which builds
    	// the package URL from the text before the last '/' of m_url.
    	m_url = "";
    	m_strUnZipPath = "";
    	m_bRemoveZip = true;
    	
       	// One progress dialog is created per instance and reused for every download; downDialog
       	// only shows, relabels or cancels it.
       	m_pd = new ProgressDialog(m_context);
	    m_pd.setTitle("正在下载");
	    m_pd.setMessage("请稍后。。。");
	    m_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }
	
	/*
	    使用说明
	    
	    Manifest下载权限
	    
	    <uses-permission android:name="android.permission.INTERNET"/> 
	    <uses-permission android:name="android.permission.WRITE_EXTERNAL_STORAGE"/> 
	 */
	
    public UpdateZipPackage(Context ctx,String url,String unzipPath,Boolean bRemoveZip){
		m_context = ctx;
		m_url = url;
		m_strUnZipPath = unzipPath;
		m_bRemoveZip = bRemoveZip;
		
    	m_pd = new ProgressDialog(m_context);
	    m_pd.setTitle("正在下载");
	    m_pd.setMessage("请稍后。。。");
	    m_pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}
	
    /**
     * 初始化参数
     * 要使用onDownPackage请先调用该函数初始化参数
     */
    public void initParam(String url,String unzipPath,boolean bRemoveZip)
    {
		m_url = url;
		m_strUnZipPath = unzipPath;
		m_bRemoveZip = bRemoveZip;
    }
    
    /**
     * 获得解压后的路径
     */
	public String getUnzipOutPath()
	{
		return m_strUnZipPath;
	}
	
	 /**
	* 读取plist描述文件
	* @return plist文本
	*/       
    public String readPlistInfo(){
		try {
			URL url = new URL(m_url); //应该执行网络操作，所以放在线程中，否则会出现阻断异常
			HttpURLConnection httpConnect = (HttpURLConnection) url.openConnection(); 
			httpConnect.setDoInput(true); 
			httpConnect.setDoOutput(false); 
			httpConnect.setRequestMethod("GET"); 
		 	httpConnect.connect();

			InputStreamReader reader = new InputStreamReader( httpConnect.getInputStream());
			BufferedReader bReader= new BufferedReader(reader); 
			// Lines are joined without separators, so the returned text loses its line breaks; any
			// exception returns null instead of partial text.
			String strRead = ""; 
			String s = "";                 
			while ((strRead = bReader.readLine()) != null) 
			{ 
				s += strRead;
			} 
			return s;
		}catch(Exception e) {
			e.printStackTrace(); 
			return(null);
		} 	  
	}

	/**
	 * arg1 carries one of the UZP_ codes, and obtainMessage takes the message from the Handler's
	 * pool.
	 */
	private void sendResult(int arg) {
        Message msg = handResult.obtainMessage();
        msg.arg1 = arg;
        handResult.sendMessage(msg);
	}
    
    /**
     * 传入zip包的文件名
     * 下载远程包并解压到解压目录
     */
    public void onDownPackage(final String zipName, int nSize)
    {
        // The folder must have more than nSize bytes free; null means no storage qualified, so the
        // method posts the alert and codes 1 then 3 and returns without starting the worker.
        m_strDownLoadTemp = getDownloadTempPath(nSize);
        if(m_strDownLoadTemp == null)
        {
        	// 提示框
        	 Message msg = alertDlgHandler.obtainMessage();
        	 msg.obj = "SD卡空间不足，下载失败！";
        	 alertDlgHandler.sendMessage(msg);
        	 
        	 sendResult(UZP_SDCARD_NOSPACE);
        	 sendResult(UZP_PACKAGE_FAILED);
        	 
        	 return;
        }
        
        new Thread(){
        	public void run(){
                downDialog(2, null);
                downDialog(1,"正在下载文件" +zipName);

                // The package is fetched from beside the descriptor: for m_url ending in
                // x/y/info.plist and zipName pack.zip, strPath becomes x/y/pack.zip.
                int nFind = m_url.lastIndexOf('/');
                String strPath = m_url.substring(0,nFind);
                strPath += "/";
                strPath += zipName;
                if(downZipFile(strPath,m_strDownLoadTemp+"/"+zipName)) {
                    downDialog(1, "下载完成，准备解压文件！");
                    long size = getZipDecompressSize(m_strDownLoadTemp+"/"+zipName);
                    new File(m_strUnZipPath).mkdirs();           //StatFs不接受不存在的路径
                    // The summed uncompressed size must be strictly below the free bytes of the
                    // unzip partition; equal sizes count as no space and send codes 2 then 3.
                    if(size < getPathFreeSpace(m_strUnZipPath))
                    {
                    	if(Decompress(m_strDownLoadTemp+"/"+zipName, m_strUnZipPath)) {
                    		
                    		// 解压完后就删除压缩包
                    		File f = new File(m_strDownLoadTemp+"/"+zipName);
                            if(null != f && f.exists())
                                if(m_bRemoveZip)
                                    f.delete();
                    		
                        	// Every branch inside the worker cancels the progress dialog before
                        	// reporting, so the dialog does not stay open after a result is sent.
                        	downDialog(0, null);
                        	sendResult(UZP_SUCCESSED);
                    	}
                    	else
                    	{
                        	downDialog(0, null);
                        	sendResult(UZP_PACKAGE_FAILED); 
                    	}
                    }
                    else
                    {
                    	 // 提示框
                    	 Message msg = alertDlgHandler.obtainMessage();
                    	 msg.obj = "解压包所需空间不足，解压失败！";
                    	 alertDlgHandler.sendMessage(msg);
                    	 
                    	 downDialog(0, null);
                    	 
                    	 sendResult(UZP_PACKAGE_NEED_NOSPACE);
                         sendResult(UZP_PACKAGE_FAILED);        
                    }
                }else{
                	downDialog(0, null);
                	sendResult(UZP_PACKAGE_FAILED);
                }          
            }
        }.start();
    }

    /**
     * 返回下载路径，内置存储\外置存储，优先返回外置存储路径
     */
    public String getDownloadTempPath(long size)
    {
   	 	// External storage is tried first, then the cache dir. Example: for size 50 MB, a mounted
   	 	// card with 20 MB free is skipped; a cache dir with 80 MB free is returned, otherwise
   	 	// null. The comparison is strict, so exactly size bytes free is not enough.
   	 	String strRet = null;

   	 	Boolean bExistSD = false;        // 是否存在SDCARD
   	 	
   	 	long nFreeSize = 0L;

   	 	bExistSD = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
   	 	if(bExistSD)        //判断是否有存储卡
   	 	{
   	 		//存在SDCard
   	 		File fSdCard = Environment.getExternalStorageDirectory();
   	 		nFreeSize = getPathFreeSpace(fSdCard.getPath());
   	 		if(size < nFreeSize)
   	 		{
   	 			strRet = fSdCard.getPath();
   	 		}
   	 	}
   	 	if(strRet == null)
   	 	{
   	 		//外置存储不可用时使用内置存储器
   	 		File fCache = m_context.getCacheDir();
   	 		nFreeSize = getPathFreeSpace(fCache.getPath());
   	 		if(size < nFreeSize)
   	 		{
   	 			strRet = fCache.getPath();
   	 		}
   	 	}

        return strRet;
    }

    /**
     * 获取路径所在分区的剩余空间，单位byte
     */
    public long getPathFreeSpace(String Directory)
    {
        // Free bytes are available blocks times block size, e.g. 1000 blocks of 4096 bytes give
        // 4,096,000. Both values are held as long before multiplying, so large partitions do not
        // overflow int.
        StatFs statFs = new StatFs(Directory);     
        //获取block的SIZE            
        long nBlockSize = statFs.getBlockSize();             //单位Byte
        //可使用的Block的数量   
        long nAvailableBlock = statFs.getAvailableBlocks();    //单位block
        //计算剩余的大小，单位为byte   
        long nFreeSize = nAvailableBlock * nBlockSize;   
        
        return nFreeSize;
    }

    /**
     * Lets any thread control m_pd: flag becomes msg.what and strMsg becomes msg.obj for handler.
     */
    public  void downDialog(int flag, String strMsg) {
        Message message = handler.obtainMessage();
        message.what = flag;
        message.obj = strMsg;
        handler.sendMessage(message);
    }

    /**
     * zipName is the full local file path. Any status other than 200 returns false before a file
     * is created; on an exception the stream is closed and false is returned, and any partly
     * written file stays on disk.
     */
    public boolean downZipFile(String url,String zipName)
    {
    	HttpClient client = new DefaultHttpClient();
        HttpGet get = new HttpGet(url);
        FileOutputStream out = null;
        try {
            HttpResponse response = client.execute(get);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return false;
            }
            HttpEntity entity =  response.getEntity();
            InputStream is = entity.getContent();
            if (is != null) {
                File file = new File(zipName);
                out = new FileOutputStream(file);
                // Copies in 1024-byte chunks until read returns -1, writing only the ch bytes
                // actually read each time.
                byte[] buffer = new byte[1024];
                int ch ;
                while ((ch = is.read(buffer)) != -1) {
                    out.write(buffer,0,ch);
                }
                is.close();
            }
            out.flush();
            if(out != null) {
                out.close();
            }
            return true;
        }catch (Exception e) {
            e.printStackTrace();
            try { if (out != null) out.close(); } catch (IOException e1) { }
        }

        return false;
    }

    public long getZipDecompressSize(String strZipName)
    {
    	// Returns -1 for a null or empty name or an I/O error, otherwise the sum of file entry
    	// sizes, with folders adding nothing. Example: entries of 300 and 700 bytes plus one
    	// folder give 1000.
    	long nRet = -1;
    	
    	if(strZipName != null && strZipName.length() > 0)
    	{
	    	try {
	    		nRet = 0;
	            FileInputStream fis = new FileInputStream(new File(strZipName));
	            ZipInputStream in = new ZipInputStream(fis);
	            
	            ZipEntry entry = in.getNextEntry();
	            while(entry != null)
	            {
	            	if(!entry.isDirectory())
	            	{
	            		in.closeEntry();                             //读完该项，大小写在数据之后时才可得到
	            		long size = entry.getSize();                 //得到单个文件的未打包大小
	            		nRet += size;
	            	}
	            	
	            	entry = in.getNextEntry();                       //如果不写的话会死循环
	            }
	    		in.close();
	    	} catch (IOException e) {
	    		e.printStackTrace(); 
	    		nRet = -1;
	    	}
    	}

    	return nRet;
    }
    
    /**
     * Walks the entries in order, creating folders and files under outputDirectory and overwriting
     * existing files. Any IOException, including an entry rejected by checkEntryTarget, stops the
     * walk and returns false, and files already written stay in place.
     */
    public boolean Decompress(String strInFile, String outputDirectory)
    {

        try {  
            FileInputStream fis = new FileInputStream(new File(strInFile));  
            ZipInputStream in = new ZipInputStream(fis);  
  
            ZipEntry entry = in.getNextEntry();  
              
            while(entry != null)
            {                  
            	File file = new File(outputDirectory);          //目录路径
                String outPath;
                if(!file.exists()) {                            //如果路径不存在则新建
                	file.mkdirs();
                } 
                
                if(entry.isDirectory())
                {
                	String name = entry.getName();
                	// Example: the directory entry res/img/ becomes res/img.
                	name = name.substring(0, name.length()-1);  //去掉末尾的/
                	
                	file = new File(outputDirectory+File.separator+name);
                	checkEntryTarget(outputDirectory, file);
                	if(!file.exists()) {                        //如果子文件夹不存在则新建
                		file.mkdirs();
                	} 
                }
                else
                {
                	checkEntryTarget(outputDirectory, new File(outputDirectory+File.separator+entry.getName()));
                	outPath = outputDirectory+File.separator+entry.getName();
                	// The parent folder is the text up to the last '/': entry res/img/a.png under
                	// out gives out/res/img/, which is created before the file is opened.
                	outPath = outPath.substring(0,outPath.lastIndexOf('/')+1);
                	
                	file = new File(outPath);
                	if(!file.exists()) {                        //如果子文件夹不存在则新建
                		file.mkdirs();
                	}
                	
                    file = new File(outputDirectory+File.separator+entry.getName());
                    file.createNewFile();                        //如果文件不存在则新建
                    FileOutputStream out = new FileOutputStream(file);  
                    byte[] buf = new byte[1024];
                    
                    // ZipInputStream.read returns only the current entry's data, so this loop ends
                    // at the end of the entry, not the end of the archive.
                    int readSize = in.read(buf);
                    while(readSize > 0)
                    {
                    	out.write(buf, 0, readSize);
                    	
                    	readSize = in.read(buf);
                    }
                    out.close();  
                }
                entry = in.getNextEntry();                       //如果不写的话会死循环
            }  
            in.close(); 
            return true;
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        } 
        catch (IOException e) {  
            e.printStackTrace();  
        }

        return false;
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first; a target
     * equal to the base or under the base plus a separator passes, and anything else throws.
     * Example: base /data/out with entry ../x resolves to /data/x and fails. Adding the separator
     * keeps /data/outer from passing as a child of /data/out.
     */
    private static void checkEntryTarget(String outputDirectory, File target) throws IOException
    {
        String base = new File(outputDirectory + File.separator).getCanonicalPath();
        String baseWithSep = base.endsWith(File.separator) ? base : base + File.separator;
        String path = target.getCanonicalPath();
        if(!path.equals(base) && !path.startsWith(baseWithSep)) {
            throw new IOException("Zip entry outside of target directory: " + target.getPath());
        }
    }
}
