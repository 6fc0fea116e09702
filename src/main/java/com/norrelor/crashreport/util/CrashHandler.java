/*
 * Catches uncaught exceptions and stores them as a single JSON crash record in a disk cache, keyed
 * by the MD5 of the package name, then kills the app. uncaughtException first restores a record
 * left by an earlier crash that was never uploaded. If there is none, it builds a new record from
 * user, time, package and device details. saveCrash then adds the new stack trace and writes the
 * record back. The public context and diskCache fields are used without null checks, and diskCache
 * is also the lock object, so both must be set before any crash.
 */
package com.norrelor.crashreport.util;

import android.content.Context;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.norrelor.lmkz.util.cache.DiskCache;
import com.norrelor.living.MainApplication;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	
    /**
     * Must be set before a crash. The package name and device details are read from it.
     */
    public Context context;
	
	private static CrashHandler instance = new CrashHandler();

	/**
	 * Only called when uncaughtException receives a null throwable. A real crash is handled here
	 * and never reaches it.
	 */
	public Thread.UncaughtExceptionHandler defaultHandler;
	
	public DiskCache diskCache = null;

	// 用来存储设备信息和异常信息
	private CrashInfo crashInfo;

	private CrashHandler() {}

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
	 * 保存错误信息到文件中
	 * @param ex
	 */
    private void  saveCrash(Throwable ex) {
        // The loop prints ex and then each cause in turn. printStackTrace already includes "Caused
        // by" sections, so a cause's trace appears once for every level above it.
        StringBuffer sb_crash = new StringBuffer();
        // 使用StringWriter、PrintWriter可以将跟踪栈信息转换为字符串
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        Throwable cause = ex;
        do {
            cause.printStackTrace(pw);// 将堆栈信息转为字符串
            cause = cause.getCause();
        } while(cause != null);
        pw.close();
        sb_crash.append(writer.toString());  //本次crash错误，存放在这里

        // crashInfo is still null only if building or restoring it failed in uncaughtException. In
        // that case nothing is written.
        if(crashInfo == null) {
            return;
        }

        //判断本次是否发生过异常
        if(crashInfo.getTraceinfo() == null || crashInfo.getTraceinfo().length() <= 0) {
            //本次没有异常，直接保存就可以
            crashInfo.setTraceinfo(sb_crash.toString());


            try {
                // If the editor reports errors, the write is committed as failed and the entry
                // removed. Otherwise it is committed normally. The cache is then trimmed and
                // closed, and any failure is swallowed because the app is about to be killed.
                synchronized (diskCache) {
                    //日志写到缓存目录，确保发送到服务器成功之后，再删除文件。
                    // 以包名的MD5作为日志文件名
                    String key = CommonUtils.getInstance().md5(context.getPackageName());
                    DiskCache.Editor editor = diskCache.edit(key);
                    if(editor != null) {
                        OutputStream os = editor.newOutputStream();
                        os.write(JSON.toJSONString(crashInfo, true).getBytes());//输出
                        if(editor.hasErrors) {
                            DiskCache.commit(diskCache, editor, false);
                            diskCache.remove(editor.entry.key);
                        } else {
                            DiskCache.commit(diskCache, editor, true);
                        }
                        editor.committed = true;
                        diskCache.trimToSize();
                    }
                    diskCache.close();
                }
            } catch(Exception e) {

            }
            return;
        }

        //之前发生过异常，将本次异常附加到后面
        String traceinfo = crashInfo.getTraceinfo() + sb_crash.toString();
        crashInfo.setTraceinfo(traceinfo);

        try {
            synchronized (diskCache) {
                //日志写到缓存目录，确保发送到服务器成功之后，再删除文件。
                // 以包名的MD5作为日志文件名
                String key = CommonUtils.getInstance().md5(context.getPackageName());
                DiskCache.Editor editor = diskCache.edit(key);
                if(editor != null) {
                    OutputStream os = editor.newOutputStream();
                    os.write(JSON.toJSONString(crashInfo, true).getBytes());//输出
                    if(editor.hasErrors) {
                        DiskCache.commit(diskCache, editor, false);
                        diskCache.remove(editor.entry.key);
                    } else {
                        DiskCache.commit(diskCache, editor, true);
                    }
                    editor.committed = true;
                    diskCache.trimToSize();
                }
                diskCache.close();
            }
        } catch(Exception e) {

        }
    }

    @Override
    public final void uncaughtException(Thread thread,Throwable ex) {

        if(ex != null) {
            //采集用户信息、错误信息
            try {
                // A stored entry means an earlier crash was never uploaded. That record is reused
                // so its traces and original device details are kept, and the new trace is added
                // to it.
                synchronized (diskCache) {
                    //上次的日志未发送成功时先将日志恢复，然后再添加这次收集到的日志
                    // 以包名的MD5作为日志文件名
                    String key = CommonUtils.getInstance().md5(context.getPackageName());
                    DiskCache.Entry cache_entry = diskCache.get(key);
                    if(cache_entry != null) {
                        InputStream is = cache_entry.values[0];
                        // available() sizes the buffer, and a single read fills it. This relies on
                        // the whole entry being readable at once.
                        byte[] buf_in = new byte[is.available()];
                        is.read(buf_in);
                        String jsonStr = new String(buf_in);
                        crashInfo = JSON.parseObject(jsonStr, CrashInfo.class);
                    } else {
                        crashInfo = new CrashInfo();
                        crashInfo.setUsername(DeviceUtils.getUserName(context));        //用户名
                        // Milliseconds since the epoch, kept as a decimal string like every field
                        // of the record.
                        crashInfo.setTimestamp(Long.toString(System.currentTimeMillis()));  //系统时间戳，毫秒
                        crashInfo.setPackagename(context.getPackageName());          //包名
                        crashInfo.setPackagecode(Integer.toString(DeviceUtils.getVersionCode(context)));          //版本号
                        crashInfo.setPackagechannel(DeviceUtils.getChannel(context));
                        crashInfo.setBrand(Build.BRAND);                       //厂商品牌
                        crashInfo.setModel(Build.MODEL);                       //设备型号
                        crashInfo.setSdkversion(Integer.toString(Build.VERSION.SDK_INT));              //安卓SDK版本
                        // Build.CPU_ABI is used below API 21 (Lollipop). From API 21 the first
                        // entry of SUPPORTED_ABIS, the preferred ABI, is used.
                        crashInfo.setCpu(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Build.CPU_ABI : Build.SUPPORTED_ABIS[0]);                       //CPU架构
                    }
                }

            } catch(Exception e) {

            }
            // Runs even if the block above threw. In that case crashInfo is null, or whatever an
            // earlier call left, and saveCrash writes nothing or reuses that record.
            saveCrash(ex);
        } else {
            if(this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(thread,ex);
            }
        }

        // Reached in both branches, so the app is killed after saving, or after the default
        // handler returns.
        MainApplication.getInstance().killApp();
    }
}
