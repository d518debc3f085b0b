/*
 * Debug helpers. dmlcInfo gathers the maximum texture size, Java heap figures and system memory
 * into a dialog shown on the UI thread. availMemory and totalMemory supply the system memory
 * numbers. showDebugDialog opens a text console whose OK button passes the typed text to
 * MainModel.operateDebug.
 */
package syronor.kurocoma;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import syronor.kurocoma.model.MainModel;

public class Utility {

	static public void dmlcInfo(final Activity context){
		// Dialogs must be built and shown on the UI thread, so all the work is posted there.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				StringBuffer strBuf = new StringBuffer("最大テクスチャサイズ(>=2048必須)\n")
						.append(ViewController.maxTextureSize+"px\n")
						.append("最大Javaヒープ(>=40推奨 >=24必須)\n")
						.append(Runtime.getRuntime().maxMemory()/1024/1024+"MB\n")
						.append("使用Javaヒープ\n")
						.append((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1024/1024+"MB\n")
						.append("残ネイティブヒープ(多いほどよい)\n")
						.append( availMemory(context)/1024/1024+"MB/"
								+totalMemory(context)/1024/1024+"MB\n");

				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle("デバッグモードが有効です");
				dialog.setMessage(strBuf.toString());
				dialog.setNegativeButton("OK", null);
				dialog.create().show();
			}
		});
	}

	/**
	 * 利用可能なメモリをバイト数で取得
	 * @param cont Contextクラスのサブクラスのインスタンス
	 * @return 利用可能なメモリをバイト数で返す
	 */
	public static long availMemory(Context cont){
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();

		((ActivityManager)cont.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		// Value is in bytes, as filled in by ActivityManager.getMemoryInfo.
		return info.availMem;
	}

	/**
	 * メモリをバイト数で取得
	 * @param cont Contextクラスのサブクラスのインスタンス
	 * @return メモリをバイト数で返す
	 */
	public static long totalMemory(Context cont){
		try{
			Runtime rt = Runtime.getRuntime();
			// Reads /proc/meminfo through a cat process; its MemTotal line is given in kB.
			Process proc = rt.exec("cat /proc/meminfo");
			BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()), 1024);
			for (String line; (line = reader.readLine()) != null;) {
				if(line.contains("MemTotal:")){
					proc.destroy();
					// Strips every non-digit: "MemTotal:  2048000 kB" gives 2048000, times 1024
					// gives bytes.
					return Long.parseLong(line.replaceAll("\\D+","")) * 1024;
				}
			}
			proc.destroy();
		}catch(IOException e){
			NLog.printStackTrace(e);
		}
		// Returns 0 when no MemTotal line is found or reading fails.
		return 0;
	}

	public static void showDebugDialog(final MainModel m){
		final NovelGameActivity context = NovelGameActivity.getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		final EditText et = new EditText(context);
		builder.setView(et);
		builder.setTitle("デバッグコンソール");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				m.operateDebug(et.getText().toString());
			}
		});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create();
		// The builder is prepared on the caller's thread, but show must run on the UI thread.
		NovelGameActivity.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				builder.show();
			}
		});
	}
}
