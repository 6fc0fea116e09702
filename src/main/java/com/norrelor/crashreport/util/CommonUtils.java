/*
 * Static helpers for the crash reporter: read a stream into a string, compute an MD5 hex digest,
 * copy an asset to a file once, delete a file tree, test text against Unicode blocks, and build
 * and show a modal prompt. For the prompt, showDialog puts the RelativeLayout from buildLayout
 * into an AlertDialog whose only button ends the app through the application singleton.
 * getInstance lazily creates one shared object, and callers reach the static helpers through it
 * too.
 */
package com.norrelor.crashreport.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norrelor.living.MainApplication;
import com.norrelor.living.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.Character.UnicodeBlock;
import java.math.BigInteger;
import java.security.MessageDigest;

public final class CommonUtils{
    /**A helper class provides common methods.*/
    private static CommonUtils instance;

    /**
     * Creates the shared object on first call and returns the same one afterwards.
     */
    public static CommonUtils getInstance() {
        if(instance == null) {
            instance = new CommonUtils();
        }
        return instance;
    }

    /**
     * Lines are appended without their terminators, so "a\nb" comes back as "ab". Any IOException
     * while reading returns null.
     */
    public static String readStream(InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is),8192);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            // Setting is to null after this close stops the finally block from closing the stream
            // a second time.
            is.close();
            is = null;
        } catch(IOException e) {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException ex) {

                }
            }
            return null;
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(IOException e) {
                    // A close failure here replaces any earlier result, so the method returns null
                    // even after a full read.
                    return null;
                }
            }
        }

        return sb.toString();
    }
    
    /**
     * MD5加密
     * @param:str 原始字符串
     * @return 加密后的字符串
     */ 
    public static String md5(String str) {
        String newstr = null;
        if(str != null) {
            try {
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                md5.update(str.getBytes());
                // Signum 1 reads the 16-byte digest as a non-negative number. toString(16) drops
                // leading zeros, so the loop pads back to 32 hex digits: a digest starting with
                // byte 0x0a gives a string starting "0a". Null input, or a failure in the try,
                // returns null.
                BigInteger bi_str = new BigInteger(1, md5.digest());
                newstr = bi_str.toString(16);
                while(newstr.length() < 32) {
                    newstr = "0" + newstr;
                }
            } catch(Exception e) {
            }
        }
        return newstr;

    }

    /**
     * copyfile
     */
    public static void copyAsset(Context context, String assetName, String path) {
        // An existing target is never overwritten, even if it is stale or partial from another
        // source.
        File outFile = new File(path);
        if(outFile.exists()) {
            return;
        }
        InputStream is = null;
        FileOutputStream os = null;
        try {
            // With a null context or assetName, is stays null and is.read throws
            // NullPointerException. The catch then deletes the empty output file.
            if(context != null && assetName != null) {
                is = context.getAssets().open(assetName);
            }
            os = new FileOutputStream(outFile);
            // Copies in chunks of up to 100 KB. Only the first length bytes of each read are
            // written.
            byte[] buffer = new byte[100 * 1024];
            int length = 0;
            while((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            os.flush();
            is.close();
            os.close();
        } catch(Exception e) {
            try {
                if(is != null) {
                    is.close();
                }
                if(os != null) {
                    os.close();
                }
            } catch(Exception ex) {
            }
            // Any failure removes the partly written file, so the next call retries the copy
            // instead of skipping it.
            outFile.delete();
        }

    }

    /**
     * 定制对话框提示样式
     * @param context
     * @param title
     * @param message
     * @return
     */
    public static RelativeLayout buildLayout(Context context, String title, String message) {
        // All sizes are pixels scaled by density: at density 2.0 the title is 40 px and the
        // message 32 px. The title sits at top center, a 3 px line spans the full screen width
        // below it, and the scrolling message sits below the line.
        float density = DeviceUtils.getDensity(context);

        RelativeLayout parentLayout = new RelativeLayout(context);
        int scr_width = context.getResources().getDisplayMetrics().widthPixels;

        //标题
        TextView textViewTitle = new TextView(context);
        textViewTitle.setText(title);
        textViewTitle.setTextColor(Color.rgb(89, 146, 33));
        textViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(density * 20));
        // BELOW rules find siblings by id inside this RelativeLayout, so ids 1 and 2 only need to
        // be unique among its children.
        int titleId = 1;
        textViewTitle.setId(titleId);

        //分隔线
        View lineView = new View(context);
        lineView.setBackgroundColor(Color.rgb(89, 146, 33));
        ViewGroup.LayoutParams lineViewParam =
                new ViewGroup.LayoutParams(scr_width, 3);
        lineView.setLayoutParams(lineViewParam);

        //分隔线外布局
        LinearLayout lineLayout = new LinearLayout(context);
        lineLayout.addView(lineView);
        int lineId = 2;
        lineLayout.setId(lineId);

        ScrollView scrollView = new ScrollView(context);
        //内容
        TextView textViewMessage = new TextView(context);
        textViewMessage.setText(message);
        textViewMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)(density * 16));
        textViewMessage.setTextColor(Color.rgb(89, 146, 33));
        int messageId = 3;
        textViewMessage.setId(messageId);
        textViewMessage.setPadding(0, 0, 0, (int)(density * 6));
        // Adds 8 px to each line and then multiplies the spacing by 1.2.
        textViewMessage.setLineSpacing(8.0f, 1.2f);
        //标题布局参数
        RelativeLayout.LayoutParams titleParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        titleParams.setMargins(0, (int)(density * 12), 0, (int)(density * 12));
        parentLayout.addView(textViewTitle, titleParams);

        //分隔线布局
        RelativeLayout.LayoutParams lineParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lineParams.addRule(RelativeLayout.BELOW, titleId);
        lineParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lineParams.setMargins(0, 0, 0, (int)(density * 12));
        parentLayout.addView(lineLayout, lineParams);

        //内容布局
        RelativeLayout.LayoutParams messageParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        messageParams.addRule(RelativeLayout.BELOW, lineId);
        messageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        messageParams.setMargins(0, 0, 0, (int)(density * 12));
        scrollView.addView(textViewMessage);
        // The ScrollView, not the message TextView, is the direct child positioned by
        // messageParams. This lets long messages scroll while the title and line stay fixed.
        parentLayout.addView(scrollView, messageParams);

        return parentLayout;
    }

    /**
     * 判断是否只含中文、字母或数字，或者是纯英文字母
     * @param str
     * @return
     */
    public static boolean isChineseOrAlpha(String str) {
        // Returns true when every char is in one of the listed CJK, punctuation or width-form
        // blocks, or is a letter or digit by Character.isLetterOrDigit. Otherwise it falls back to
        // the ASCII-letters regex. An empty string returns true because the loop never runs.
        // "abc中文12" returns true; "a b" returns false because the space passes neither check.
        if (null == str) {
            return false;
        }
        char[] chars = str.toCharArray();
        boolean isGB2312 = true;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            UnicodeBlock ub = UnicodeBlock.of(ch);
            if (ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub == UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                    || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                    || ub == UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                    || ub == UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                    || ub == UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                    || ub == UnicodeBlock.GENERAL_PUNCTUATION) {
                continue;
            }else if(Character.isLetterOrDigit(ch)){
                continue;
            } else {
                isGB2312 = false;
                break;
            }
        }
        if (isGB2312) {
            return true;
        } else {
            if(str.matches("^[A-Za-z]+$")) {

                return true;

            } else {

                return false;

            }
        }
    }
    
    /** 
     * 提示对话框
     * @param:context页面Context
     * @param:message提示信息
     * */  
    public final void showDialog(final Context context, String message) {
        // context must be an Activity, or this cast throws ClassCastException. For a finishing
        // activity no dialog is shown and the app is killed at once.
        if (((Activity)context).isFinishing()) {
            MainApplication.getInstance().killApp();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
            // The only button dismisses the dialog and kills the app. With setCancelable(false),
            // the dialog offers no other way out.
            builder.setPositiveButton(context.getResources().getString(R.string.dlg_positive),
                    new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,int which) {
                    //关闭对话框，关闭应用程序
                    dialog.dismiss();
                    
                    MainApplication.getInstance().killApp();
                }
            });
            android.app.AlertDialog dialog = builder.create();
            dialog.setView(CommonUtils.getInstance().buildLayout(context, context.getResources().getString(R.string.dlg_prompt),
                    message));
            dialog.setCancelable(false); //不能通过按返回键取消 
            dialog.show();
        }
    }

    /**
     * Works depth first. Children are deleted before their directory because File.delete fails on
     * a non-empty directory. If listFiles returns null, the directory delete is still attempted. A
     * path that is neither file nor directory, such as a missing one, is left alone, and every
     * delete result is ignored.
     */
    public final void deleteRecursively(File f) {
        if(f.isFile()) {
            f.delete();
        } else if(f.isDirectory()){
            File[] childFiles = f.listFiles();
            if(childFiles == null || childFiles.length == 0) {
                f.delete();
                return;
            } else {
                for(int i=0; i<childFiles.length; ++i) {
                    deleteRecursively(childFiles[i]);
                }
            }
            f.delete();
        }
    }
}
