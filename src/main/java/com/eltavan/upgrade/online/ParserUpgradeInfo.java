/*
 * Builds an upgrade query URL from a base URL plus a fixed MAC, the machine type from a system
 * setting and the firmware version, then fetches it over HTTP GET and scrapes the upgrade fields
 * out of the reply text. The constructor does the whole fetch and parse at once, so creating the
 * object performs network I/O on the calling thread. The parsed values sit in an inner parserData
 * holder, and the getters read from it. parseOk tells callers whether content came back and was
 * parsed.
 */
package com.eltavan.upgrade.online;

import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ParserUpgradeInfo {
	
	private boolean parseOk = false;
	/**
	 * 存储解析到的数据
	 */
	private parserData parser_data = null;
	
	/**
	 * 完整的升级文件服务器xml文件url,这里称它为升级url，升级信息包括下载包名，大小
	 */
	private String xmlUrl = null;

	public ParserUpgradeInfo(String url){
		
		// Each helper returns a piece starting with "&", so the result reads base +
		// "&mac=020000000001&machinetype=XXX&ver=0316" and the base is expected to end where
		// parameters can follow.
		xmlUrl = url + (getLocalMac() + getLocalMachineType() + getLocalVersion());
		Log.i("ParserUpgradeInfo", xmlUrl);
		
		parser_data = new parserData();		
		parser();
	}
	
	
	/**
	 * 解析升级url，获取升级信息
	 */	
	private void parser(){
		// A null reply leaves parseOk false and all holder fields at their defaults.
		String content = getHttpContent(xmlUrl);
		if(content == null){	
			parseOk = false;
			return;
		}
		
		Log.i("ParserUpgradeInfo", content);
		
		// getStrValue reads up to the next space, so in "download_url=a name=b size_kilobytes=512
		// " each value must be followed by a space.
		parser_data.downloadUrl = getStrValue(content, "download_url=");
		
		parser_data.name = getStrValue(content, "name=");
		
		String s_size = getStrValue(content, "size_kilobytes=");
		// A non-numeric size throws NumberFormatException out of the constructor, and parseOk is
		// then never set.
		parser_data.size = Long.parseLong(s_size);
		
		String typeDigit = getUpgradeType(content);
		// Without an <UpgradeType> tag, upgradeType keeps its default of 1.
		if(typeDigit != null){
			parser_data.upgradeType = Integer.parseInt(typeDigit);
		}
		
		parseOk = true;
		
	}
	
	/**
	 * 是否强制升级
	 * @return
	 */
	private String getUpgradeType(String content){
		// Takes exactly one character after the tag, so "<UpgradeType>2</UpgradeType>" yields "2"
		// and a two-digit value would be cut to its first digit.
		String strRet = null;
		String mark = "<UpgradeType>";
		int index = content.indexOf(mark);
		if(index < 0)
			return strRet;
		
		int len = mark.length();
		strRet = content.substring(index + len, index + len + 1);
		if(strRet == null)
			return null;
		
		return strRet.substring(0, 1);
	}
	
	/**
	 * 获得属性字符串值       
	 * @param content 字符内容
	 * @param attr 属性名
	 * @return xml中属性的字符串值
	 */
	private String getStrValue(String content, String attr){
		
		// Returns the text between the end of attr and the first following space, e.g. "name=pkg
		// size=1" with attr "name=" gives "pkg".
		int index = content.indexOf(attr);
		int len = attr.length();
		String retStr = content.substring(index + len);
		int lastindex = retStr.indexOf(" ");
		String ret = retStr.substring(0, lastindex);
		
		return ret;
	}

	
	/**
	 * 获取升级Url xml字串内容   
	 * 包含image标签
	 * <image></image>
	 * @param htmlurl
	 * @return
	 */
	public String getHttpContent(String htmlurl){
		String ret = null;

		try {
			HttpClient hc = new DefaultHttpClient();
			HttpGet get = new HttpGet(htmlurl);
			HttpResponse rp = hc.execute(get);
			if (rp.getStatusLine().getStatusCode() == 200){
				String allContent = EntityUtils.toString(rp.getEntity()).trim();
				int start = allContent.indexOf("<image");
				if(start < 0){
					return null;
				}
				String retContent = allContent.substring(start);				
				Log.i("getHttpContent", retContent);
				return retContent.trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
        return ret;
	}
	
	/**
	 * 获取本地版本信息，并转化为xml接口定义格式。   比如：&ver=0316
	 * @return
	 */
	private String getLocalVersion(){
		// Cuts Build.DISPLAY before its first "(" only when that "(" is neither first nor last, so
		// "0316 (eng)" gives "&ver=0316" while "abc(" is sent whole.
		String versionNo = Build.DISPLAY;	
		int stindex = versionNo.indexOf("(");
		String ver = null;
		if(stindex <= 0 || stindex >= versionNo.length() -1){
			ver = "&ver=" + versionNo;
		}else{			
			versionNo = versionNo.substring(0, stindex);
			ver = "&ver=" + versionNo.trim();
		}
		
	    return ver;
	}
	
	/**
	 * 
	 * @return a string : '&machinetype=XXX'
	 */
	private String getLocalMachineType(){
		// The setting value is trimmed before use, so it must be present.
		String mt =  Settings.System.getString(null, "getAmlogicSysProp.machinetype");
		mt = mt.trim();
		return "&machinetype=" + mt;
	}

	/**
	 * 返回接口格式的固定mac地址。比如：&mac=xxxxxxxxxxx
	 * @return
	 */
	private String getLocalMac(){
		// Returns the same fixed MAC on every device.
		return "&mac=020000000001";
	}
	

	public String getUpgradePkgName(){	
		// "zip" is appended with no separator, so a name of "update." becomes "update.zip".
		return parser_data!=null?parser_data.name + "zip":null;
	}
	
	public String getUpgradePkgPath(){
		return parser_data!=null?parser_data.downloadUrl:null;
	}
	
	public boolean parserOk(){
		return parseOk;
	}
	
	/**
	 * Returns 1 unless a tag digit was parsed.
	 */
	public int getUpgradeType(){
		return parser_data.upgradeType;
	}
		
	/**
	 * 内部数据类
	 *
	 */
	private class parserData{
		/**
		 * 下载路径
		 */
		String downloadUrl = null;
		String platform = null;
		String product = null;
		String date = null;
		/**
		  * 升级包名
		  */
		String name = null;
		/**
		 * 升级类型
		 */
		int upgradeType = 1;
		/**
		 * 升级包大小
		 */
		long size = -1;
	}

}
