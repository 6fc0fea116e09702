package com.norrelor.crashreport.util;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class ServerUtils {
       private static ServerUtils instance;  
	   /**
	    * toString returns the wire string, which is what callers put into JSON or URLs. HTTP is
	    * the scheme prefix used to build request URLs.
	    */
	   public enum ProtocolKey {
	   FBSXTDY01("FBSXTDY01"),     
       FBSXTRZ01("FBSXTRZ01"),
       FBSXTSF01("FBSXTSF01"),
       AUTH("auth"),                //认证
       URL("url"),                      
       C2S("c2s"),                  //客户端->服务器
       C2A("c2a"),
       RET("ret"),                  //返回码
       VALUE("value"),
       DATA("data"), 
	   HTTP("http://");
		
		private String value;
		ProtocolKey(String value) {
	            this.value = value;
	        }
		@Override
		public final String toString() {
	        return this.value;
	    }
	}
	
	 /**
	  * Field names for payload objects. toString gives the exact key that goes on the wire.
	  */
	 public enum PayloadKey {
	   TIMESTAMP("timestamp"),
       TIMESTAMP_C("timestamp_c"),
       TIMESTAMP_S("timestamp_s"),
       ID("id"),
       DOMAIN("domain"),
       SESSIONID("sessionid"),
       USERNAME("username"),
       PASSWORD("password"),
       WAY("way"),                         //网络类型
	   VALUE("value"),
       RET("ret"),                         //返回码
       EXTEND("extend"),
	   TYPE("type"),
       CODE("code"),
	   BRAND("brand"),              //厂商品牌
       MODEL("model"),              //设备型号
       SDKVERSION("sdkversion"),    //安卓SDK版本
       ANDROIDID("androidid"), 
	   PACKAGENAME("packagename"),
       PACKAGECODE("packagecode"),  //版本号
       PACKAGECHANNEL("packagechannel"),//APK渠道
       PACKAGETOKEN("packagetoken"),
	   PACKAGEMSG("packagemsg");
        
		private String value;
		PayloadKey(String value) {
	            this.value = value;
	        }
		@Override
		public final String toString() {
	        return this.value;
	    }	
	}
	
	
	
	/**
	 * Creates the shared object on first call and returns it afterwards.
	 */
	public static ServerUtils getInstance() {  
       if (instance == null) {  
           instance = new ServerUtils();  
       }  
       return instance;  
    }
	
	//重要数据最多重试发送6次，直到服务端返回数据为止
	 public final String sendWithRetry(String host, String port, String auth, String url, String data, int threadid) {
        // A threadid above 0 adds one first attempt with that id. The loop then makes up to 6
        // more, alternating ids 1 and 2, for at most 7 posts. The whole reply is returned, not the
        // extracted data. If every attempt fails, the last reply is returned, which may be null or
        // have empty data. If building the envelope throws, the result is null.
        String receiveBase64Data = "";
        try {
            //准备数据
            JSONObject obj = new JSONObject();
            obj.put(ProtocolKey.AUTH.toString(), auth);
            obj.put(ProtocolKey.URL.toString(), url);
            obj.put(ProtocolKey.DATA.toString(), data);
            int retry = 6;
            if(threadid>0){
                String ss = mobileClient(host, port, obj.toString(), threadid);
                String ss1 = parseData(ss);
                if (ss1 != null && ss1.length() > 0) {//数据是有的，直接返回
                    return ss;//数据!=""，正常返回数据，本次交易就完成了。
                }
                //接收数据为空，继续重试发送
            }
            for (int iIdx = 0; iIdx < retry; iIdx++) {

                if (iIdx % 2 == 0)  //偶数次用线程1，奇数次用线程2
                {
                    receiveBase64Data = mobileClient(host, port, obj.toString(), 1);
}				else 
                {
                    receiveBase64Data = mobileClient(host, port, obj.toString(), 2);
}
                // Replies null, then "{}", then {"data":"x"} make the loop return the third reply
                // after three posts. The first two give null from parseData and do not stop the
                // loop.
                String ss1 = parseData(receiveBase64Data);
                if (ss1 != null && ss1.length() > 0) {//数据是有的，直接返回
                    return receiveBase64Data;//数据!=""，正常返回数据，本次交易就完成了。
                }
            }
            return receiveBase64Data;//重试6次，依然没有数据，则直接返回最后一次的结果。
        } catch (Exception ex) {
            return null;
        }
    }
	
	 /**
	  * Returns the "data" field. Null input, malformed JSON or a missing key all throw inside the
	  * try and give null.
	  */
	 public static String parseData(String json) {
		 try {
            JSONObject msg = new JSONObject(json);
            return msg.getString(ProtocolKey.DATA.toString());
        } catch(Exception e) {
            return null;
        }
	 }
	
	//上报事件但不保证成功 
	 public final void reportEvent(Context c, String host, String port, String timestamp_c, String id, String code, String domain,
                                                         String value, String ret) {
        try {
            JSONObject obj = new JSONObject();
            //准备数据
            obj.put(PayloadKey.TIMESTAMP_C.toString(), timestamp_c);
            obj.put(PayloadKey.TYPE.toString(), ProtocolKey.C2S.toString());
            obj.put(PayloadKey.TIMESTAMP_S.toString(), Long.toString(System.currentTimeMillis()));
            obj.put(PayloadKey.ID.toString(), id);
            obj.put(PayloadKey.WAY.toString(), DeviceUtils.getNetworkWay(c)); //网络类型
            obj.put(PayloadKey.CODE.toString(), code);
            obj.put(PayloadKey.DOMAIN.toString(), domain);
            //value是JSON时按对象发送，否则按字符串发送
            try {
                // A value that fastjson can parse as a JSON object is nested as an object.
                // Anything else, such as "abc", lands in the catch and is sent as a plain string.
                JSONObject value_obj = new JSONObject(JSON.parseObject(value, Map.class));
                obj.put(PayloadKey.VALUE.toString(), value_obj);
            } catch (Exception ex) {
                obj.put(PayloadKey.VALUE.toString(), value);
            }
            obj.put(PayloadKey.RET.toString(), ret);
            // The reply is discarded, and any exception above is swallowed, so a failed report
            // leaves no trace.
            mobileDirect(host, port, obj.toString(), 10);
        } catch (Exception ex) {

        }
    }

	//POST数据到服务器，返回应答内容，失败时返回null
	public String mobileClient(String host, String port, String data, int threadid) {
        try {
            // Every request goes to the server root path over plain http.
            URL url = new URL(ProtocolKey.HTTP.toString() + host + ":" + port + "/");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(10 * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(data.getBytes());
            outputStream.close();
            // A non-200 reply returns null without reading the body. A 200 body goes through
            // readStream, which drops line breaks.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return CommonUtils.readStream(connection.getInputStream());
        } catch (Exception ex) {
            return null;
        }
    }

	//POST数据到服务器，不使用应答
	public void mobileDirect(String host, String port, String data, int threadid) {
        // Posts through mobileClient and discards the reply.
        mobileClient(host, port, data, threadid);
    }
}
