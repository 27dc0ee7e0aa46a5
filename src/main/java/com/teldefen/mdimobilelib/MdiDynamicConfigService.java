package com.teldefen.mdimobilelib;

import android.app.Activity;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.XmlDom;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

import org.xml.sax.SAXException;

/* The MdiDynamicConfigService (MDS) allows your app to, in the background, download your xml configuration file, and then download all the needed images.
 * The MDS will never overwrite the already downloaded data until all new data has been successfully downloaded and written to a temp folder. At this time it will move the downloaded
 * data over and overwrite the previous values.
 * The MDS leverages the AndroidQuery framework as an easy way to grab files remotely.
 */



public class MdiDynamicConfigService {

	
	/**
	 * Receives all update events; the constructor does not check for null and updateConfigData
	 * calls it unconditionally.
	 */
	private IMdiDynamicConfigServiceDelegate _delegate;
	
	private File _tempFolder;		//on update, we download here first and if success we move it to _destFolder
	private File _destFolder;		//when updating, once the new config data is downloaded, _tempFolder contents get moved here and overwrite old files

	private int _downloadedImageCount;
	private int _numImagesToDownload;
	/**
	 * Not read or written by any method in this class.
	 */
	private long _currentConfigModifiedDate;
	
	private boolean _isUpdating;
	private String _configUri;
	private BasicHandle _basicAuthHandle;
	
	private AQuery _aq;
	private Activity _activity;
	
	public String status;	//can be used for udpate config debugging. AQuery's fails silently, so this may help with feedback
	
	public MdiDynamicConfigService(Activity activity, IMdiDynamicConfigServiceDelegate delegate)
	{
		super();
		
		_delegate = delegate;
		_activity = activity;
		_isUpdating = false;
		_downloadedImageCount = 0;
		_numImagesToDownload = 0;
		_tempFolder = new File(_activity.getCacheDir().getAbsolutePath() + "/" + "temp");
		_destFolder = new File(_activity.getFilesDir().getAbsolutePath() + "/" + "mdiDynamicConfig");
		_aq = new AQuery(activity);
		
		status = "Idle";
	}
	
	
	/**
	 * True once the destination folder exists, even if a later update failed.
	 */
	public boolean isConfigDataReady()
	{
		return _destFolder.exists();
	}
	public boolean isUpdating()
	{
		return _isUpdating;
	}
	/**
	 * Returns null unless both the config folder and the named file exist.
	 */
	public File getDownloadedFile(String fileName){
		if(this.isConfigDataReady())
		{
			File f = new File(_destFolder.getAbsolutePath() + "/" + fileName);
			if(f.exists())
				return f;
		}
		return null;
			
	}
	
	/* call this method to update the config xml and the images it references.
	*/
	public void updateConfigData(String configUri, List<XmlDom> domains)
	{
		MdiUtils.log(this, "updateConfigData");
		
		// Only one update runs at a time; a second call is dropped without notifying the delegate.
		if (_isUpdating == true)
		{
			Log.d("", "Update already in progress...");
			return;
		}
		if (configUri == null)	//if there is no Native Shell Config Uri specified, then don't bother checking and just exit
		{
			MdiUtils.log(this, "no config url defined - skipping update.");
			return;
		}
		
		_configUri = configUri;
		_isUpdating = true;
		_downloadedImageCount = 0;
		// Credentials come first from the caller's domains and are replaced below by those in the
		// new config, so the config download itself uses the caller's set.
		setAuthCredentials(domains);
		
		// The agent is set on both the ajax and bitmap callbacks before any download starts.
		String uaString = _delegate.getUserAgentString(this);
		AjaxCallback.setAgent(uaString);
		BitmapAjaxCallback.setAgent(uaString);

		
		
		if(_tempFolder.exists() == false)
			_tempFolder.mkdir();
		// The result is discarded; the config is always saved as config.xml.
		MdiUtils.getFileNameFromPath(_configUri, false);
		String filePath =  _tempFolder.getAbsolutePath() + "/config.xml";
		File configFile = new File(filePath);
		status = "Updating: downloading config.xml...";
		_aq.auth(_basicAuthHandle);
		// AQuery invokes _configDataLoaded by name via reflection, so it must stay public with
		// this signature.
		_aq.download(_configUri, configFile, this, "_configDataLoaded");	//lets temporarily download it to the cache folder
		

		_delegate.configUpdateInitiated();
	}
	
	/**
	 * Invoked by AQuery when the config download ends.
	 */
	public void _configDataLoaded(String url, File file, AjaxStatus status)
	{
		MdiUtils.log(this, "_configDataLoaded");
		
		if(_checkStatus(status) == false)
		{
			//failure
			this.status = "Config xml download failed: " + url + ", Error: " + status.getError();
			_isUpdating = false;
			_delegate.configUpdateFailed();
			return;
		}
		
		//success!
		MdiUtils.log("Successfully downloaded config file:");
		String xmlStr = MdiUtils.readFileText(file);
		MdiUtils.log(url);
		
		// An identical config ends the update with no delegate callback, and the temp folder is
		// left in place.
		boolean isNewConfig = _isConfigFileNew(file, status);	//compare the downloaded config text with the currently installed one
		if (isNewConfig == false){
			this.status = "Idle (last check revealed no modifications, skipping update.)";
			_isUpdating = false;
			return;
		}
		
		XmlDom dom = null;
		try {
			dom = new XmlDom(xmlStr);
		} catch (SAXException e) {
			e.printStackTrace();
			this.status = "Error: domain parsing failure";
			_isUpdating = false;
			_delegate.configUpdateFailed();
			return;
		}
		
		List<XmlDom> domains = dom.tags("domain");
		setAuthCredentials(domains);
		
		//now let's check and replace any downloaded remote icons
		_updateImages(dom);
		
	}
	
	/**
	 * If no config is installed yet, the existing text is whatever readFileText gives for a
	 * missing file, so the comparison should mark the download as new.
	 */
	private boolean _isConfigFileNew(File newFile, AjaxStatus status){
		String oldPath = _destFolder.getAbsolutePath() + "/" + "config.xml";
		File existingConfig = new File(oldPath);
		String existingConfigText = MdiUtils.readFileText(existingConfig);
		String newConfigText = MdiUtils.readFileText(newFile);
		if (newConfigText.equals(existingConfigText)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Only codes 1 to 299 count as success; AQuery reports network failures as non-positive codes.
	 */
	private boolean _checkStatus(AjaxStatus status)
	{
		if (status.getCode() > 0)
			if(status.getCode() < 300)
				return true;
		
		return false;
	}

	private void _updateImages(XmlDom dom)
	{
		status = "Updating Images..";
		MdiUtils.log(this,  "_updateImages");
		
		List<XmlDom> imgNodes;
		// The list from tags is appended to, so all four tag kinds share one download count.
		imgNodes = dom.tags("imagePath");
		imgNodes.addAll(dom.tags("touchedImagePath"));
		imgNodes.addAll(dom.tags("icon"));
		imgNodes.addAll(dom.tags("appLogoicon"));
		
		// With no image nodes the update finishes here; the loop and later check then do nothing.
		if (imgNodes.size() == 0){
			this._updateCompleted();
		}
		
		HashSet<String> usedUrls = new HashSet<String>();
		
		// The count is set before any download is queued so a fast callback compares against the
		// final total. Example: 5 nodes with 1 duplicate and 1 empty give 3.
		_numImagesToDownload = imgNodes.size();
		//apparently i have to see how many images i have before downloading them or else i get a nasty race condition.
		String imageFolderUri = dom.text("imagesFolderUri");
		for(XmlDom node : imgNodes){
			String nodeVal = node.text();
			if (usedUrls.contains(nodeVal)){	//already used! can't download the same path twice so skip it and decrement the count
				_numImagesToDownload -= 1;
				continue;
			}
			
			if (nodeVal.equals("")){	//empty entry! can't download empty string path so skip it and decrement the count
				_numImagesToDownload -= 1;
				continue;
			}
			
			usedUrls.add(nodeVal);
			
			String imgUrl = imageFolderUri + "/android/" + nodeVal;
			imgUrl = MdiUtils.transformImageUri(imgUrl, _activity.getApplicationContext());
			
			if(_tempFolder.exists() == false)
				_tempFolder.mkdir();
			
			// Files are stored by file name only, so different paths ending in the same name
			// overwrite each other in the temp folder.
			String name = MdiUtils.getFileNameFromPath(imgUrl, false);
			String filePath =  _tempFolder.getAbsolutePath() + "/" + name;
			File imageFile = new File(filePath);
			_aq.auth(_basicAuthHandle);
			_aq.download(imgUrl, imageFile, this, "_imageLoaded");
		}
		
		//every entry was skipped, so no download callback will finish the update
		if (imgNodes.size() > 0 && _numImagesToDownload == 0){
			this._updateCompleted();
		}
		
	}
	
	/**
	 * One call per queued image; the first failure cancels every pending download and reports
	 * failure.
	 */
	public void _imageLoaded(String url, File file, AjaxStatus status){
		
		if(_checkStatus(status) == false)
		{
			//failure
			MdiUtils.log(this, "Image download failed: " + url + ", Error: " + status.getError());
			this.status = "Idle (last update failed - Image download failed: " + url + ", Error Code: " + status.getCode();
			this.cancelUpdate();
			_delegate.configUpdateFailed();
			
			return;
		}
		
		//success - "image downloaded / reloaded"
		_downloadedImageCount += 1;
		
		
		//don't continue until all of the images have been downloaded
		if (_downloadedImageCount == _numImagesToDownload){
			_updateCompleted();
		}
	}
	
	/**
	 * Copies temp over dest, then deletes temp. A failed copy is reported as a failed update.
	 */
	private void _updateCompleted(){
		MdiUtils.log(this,"_updateCompleted");
		//move the files into place
		try {
			MdiUtils.copyFileOrFolder(_tempFolder, _destFolder);
		} catch (IOException e) {
			e.printStackTrace();
			this.status = "Idle (last update failed - " + e + ")";
			this.cancelUpdate();
			_delegate.configUpdateFailed();
			return;
		}
		_isUpdating = false;
		
		MdiUtils.deleteFolder(_tempFolder);
		
		status = "Idle (last update succeeded).";
		_delegate.configDataUpdated();
	}
	
	/**
	 * Sends no delegate callback itself; callers report failure when needed.
	 */
	public void cancelUpdate(){
		_aq.ajaxCancel();
		_isUpdating = false;
		MdiUtils.deleteFolder(_tempFolder);
	}
	
	public void removeActiveConfig(){
		this.cancelUpdate();	//cancel any downloads in progress if possible.
		MdiUtils.deleteFolder(_destFolder);
	}
	
	/**
	 * The first basicauth domain whose loginBaseUri appears in the config uri (case-insensitive)
	 * wins. With no match the previous handle stays.
	 */
	public void setAuthCredentials(List<XmlDom> domains)
	{
		if (_configUri == null)
			return;
		for(XmlDom domain: domains)
		{
			if (domain.attr("type").toLowerCase().contains("basicauth")){
				if(_configUri.toLowerCase().contains(domain.text("loginBaseUri").toLowerCase())){
					String uname = domain.text("userName");
					String pw = domain.text("password");
					
					
					_basicAuthHandle = new BasicHandle(uname,pw);
					
					//get it out of the loop
					break;
				}
			}
		}
	}

}
