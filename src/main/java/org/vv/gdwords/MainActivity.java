/*
 * The home screen lists catalogue categories, each with a grid of subcategories; tapping a
 * subcategory opens ContentActivity. onCreate attaches MyAdapter to an empty list. loadData then
 * reads the catalogue with XmlLoader on a background thread and posts it to handler. The handler
 * callback swaps list and refreshes the ListView. verifySign computes the SHA-1 fingerprint of the
 * signing certificate and compares it with a fixed value. On a mismatch it shows a dialog that
 * can't be cancelled and closes the screen. The options menu opens the quiz, settings and about
 * screens or shows bundled text in a bottom sheet, and the back key asks before exiting.
 */
package org.vv.gdwords;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.vv.business.ContentUtils;
import org.vv.business.GDTBanner;
import org.vv.gdwords.databinding.DialogSecurityPrivacyProtocolBinding;
import org.vv.vo.Catelog;
import org.vv.vo.SubCatelog;

/**
 * Main目录页
 */
public class MainActivity extends AppCompatActivity {

	ListView lvCatelog;
	/**
	 * Replaced as a whole by the handler; MyAdapter reads this field on each call, so it sees the
	 * new list after notifyDataSetChanged.
	 */
	List<Catelog> list = new ArrayList<Catelog>();

	private static final String TAG = "MainActivity";
	MyAdapter adapter;

	/**
	 * Builds the fingerprint as two uppercase hex digits per digest byte, joined by colons, for
	 * example "0A:FF:…".
	 */
	private void verifySign() {
		String sign = null;
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] signs = packageInfo.signatures;
			// Only the first signing certificate is hashed.
			Signature sig = signs[0];
			byte[] on = sig.toByteArray();
			MessageDigest md;
			md = MessageDigest.getInstance("SHA1");
			byte[] digests = md.digest(on);
			StringBuilder hexString = new StringBuilder();
			for (byte digest : digests) {
				
		        // Masking makes the byte unsigned, so -1 becomes 255 and prints "FF" instead of a
		        // sign-extended value.
		        String str = Integer.toHexString(digest & 0xff).toUpperCase(Locale.US);
		        // Pads single digits, so 0x0A prints "0A" rather than "A".
		        if (str.length() == 1) {
					hexString.append("0");
		        }
				hexString.append(str).append(":");
			}
			sign = hexString.toString();
			// Removes the trailing colon left by the loop.
			sign = sign.substring(0, sign.length()-1) ;
			Log.d(TAG, sign);
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
			// If the package lookup or SHA1 lookup fails, the check is skipped and no dialog
			// appears.
			return;
		}
		// On a mismatch the message shows the computed fingerprint, and its only button finishes
		// the activity.
		if (!sign.equals("65:4A:33:CB:5E:A3:81:65:D8:A8:C0:3C:8A:34:32:C6:CD:EB:2D:78")) {
			new AlertDialog.Builder(this).setTitle("警告").setMessage("应用签名不一致，非官方版本，请从正规应用商店重新下载安装。\n"+sign).setCancelable(false)
					.setPositiveButton(android.R.string.ok, (dialog1, id) -> finish()).create().show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		lvCatelog = findViewById(R.id.lv_catelog);
		adapter = new MyAdapter();
		lvCatelog.setAdapter(adapter);
		// The adapter is attached before loading starts, so the later notify refreshes a bound
		// list.
		loadData();
		new GDTBanner(this);
		verifySign();
	}

	private void loadData(){
		new Thread(()->{
			XmlLoader loader = new XmlLoader();
			// The catalogue goes to the main thread in the message; the handler replaces the field
			// there and notifies the adapter, as a ListView requires.
			handler.sendMessage(handler.obtainMessage(LOAD_CATELOG_COMPLETE, loader.readCatelog()));
		}).start();
	}
	
	class MyHandlerCallback implements Handler.Callback {
		
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == LOAD_CATELOG_COMPLETE){
				// Runs on the main thread, so the field swap and the notify happen together,
				// before the ListView next reads the adapter.
				list = (List<Catelog>) msg.obj;
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	}
	
	 Handler handler = new Handler(new MyHandlerCallback());

	private static final int LOAD_CATELOG_COMPLETE = 0x1001;

	private static final int LOAD_CATELOG_START = 0x1000;
	
	/**
	 * Shows the subcategory names of one category; each row gets a new instance bound to that
	 * category's list.
	 */
	class MyGridViewAdapter extends BaseAdapter{

		LayoutInflater inflater;
		private final List<SubCatelog> list;
		public MyGridViewAdapter(List<SubCatelog> list){
			this.list = list;
			inflater = LayoutInflater.from(MainActivity.this);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SubCatelog sub = list.get(position);
			GridViewHolder holder;
			// Reuses recycled cells through the holder tag, avoiding repeated findViewById calls.
			if(convertView==null){
				holder = new GridViewHolder();
				convertView = inflater.inflate(R.layout.main_gv_item, null, false);
				holder.tvSubName = convertView.findViewById(R.id.tv_sub_name);
				convertView.setTag(holder);
			} else {
				holder = (GridViewHolder)convertView.getTag();
			}

			holder.tvSubName.setText(sub.getName());
			return convertView;
		}
		
	}

	static class GridViewHolder {
		TextView tvSubName;
	}

	class MyAdapter extends BaseAdapter {
		
		LayoutInflater inflater;
		
		public MyAdapter(){
			inflater = LayoutInflater.from(MainActivity.this);
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Catelog cate = list.get(position);
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				// Passing the parent with attachToRoot false lets the row's layout params come
				// from the ListView.
				convertView = inflater.inflate(R.layout.main_lv_item, parent, false);

				holder.tvTitle = convertView.findViewById(R.id.tv_title);
				holder.myGridView = convertView.findViewById(R.id.gv_sub);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tvTitle.setText(cate.getName());		
			// The adapter and listener are replaced on every bind, because a recycled row may
			// previously have shown another category.
			holder.myGridView.setAdapter(new MyGridViewAdapter(cate.getList()));
			holder.myGridView.setOnItemClickListener((gridView, view, subPosition, id) -> {
				// Reads the tapped item from the grid's current adapter, so it matches the
				// category now bound to this row.
				SubCatelog sub = (SubCatelog)gridView.getAdapter().getItem(subPosition);
				Intent intent = new Intent(MainActivity.this, ContentActivity.class);
				// Passes the subcategory's id and name under the keys "id" and "title".
				intent.putExtra("id", sub.getId());
				intent.putExtra("title", sub.getName());
				startActivity(intent);
			});
			return convertView;
		}

	}
	
	static class ViewHolder {
		TextView tvTitle;
		MyGridView myGridView;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Every branch falls through to the superclass call, whichever item was chosen.
		if (id == R.id.action_exam) {

			Intent intent = new Intent(MainActivity.this, ExamDifficultyActivity.class);
			startActivity(intent);

		} else if (id == R.id.action_setting) {

			Intent intent = new Intent(MainActivity.this, SettingActivity.class);
			startActivity(intent);

		}else if(id == R.id.action_agreement){
			ContentUtils contentUtils = new ContentUtils();
			// The agreement is shown as plain text, while the privacy protocol below is rendered
			// as HTML.
			String str = contentUtils.readTextFile(this, R.raw.agreement);

			showContentDialog(str, false);

		}else if(id == R.id.action_safe){
			ContentUtils contentUtils = new ContentUtils();
			String str = contentUtils.readTextFile(this, R.raw.security_privacy_protocol);

			showContentDialog(str, true);

		}else if(id == R.id.action_about){

			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			startActivity(intent);

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Offers exit, a market: URI for this package to leave a rating, or dismissal.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("温馨提示");
		builder.setMessage("确定要退出吗？");
		builder.setPositiveButton("退出", (dialog, which) -> {
			dialog.dismiss();
			finish();
		});
		builder.setNeutralButton("支持", (dialog, which) -> {
			dialog.dismiss();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getPackageName()));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		});
		builder.setNegativeButton("返回", (dialog, which) -> dialog.dismiss());

		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requiring repeat count 0 means that holding the back key opens only one dialog.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showContentDialog(String content, boolean isHtml){
		BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogStyle);
		DialogSecurityPrivacyProtocolBinding binding = DialogSecurityPrivacyProtocolBinding.inflate(getLayoutInflater(), null, false);
		dialog.setContentView(binding.getRoot());
		((ViewGroup)(binding.getRoot().getParent())).setBackgroundResource(R.drawable.dialog_content_background);
		if(isHtml){
			binding.tv.setText(Html.fromHtml(content));
		} else {
			binding.tv.setText(content);
		}
		dialog.show();
	}
}
