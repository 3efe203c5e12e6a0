package com.raldalio.client;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import org.json.JSONObject;

/**
 * Shows one playlist item in the player's layout. The module's template is a JSON object whose
 * "view" names the view to build: "image" or "video".
 */
public class ViewsControl {
	private Activity activity;
	private RelativeLayout tela;
	private int durationVideo = 0;

	public ViewsControl(Activity activity, RelativeLayout tela) {
		this.activity = activity;
		this.tela = tela;
	}

	/**
	 * False when the module has no template, the item's media is not cached or the image does not
	 * decode; the player then skips the item.
	 */
	public boolean CreateViews(String module, JSONObject item) {
		try {
			String template = Cache.readFileModule(module);
			if (template == null || template.isEmpty()) return false;
			String view = new JSONObject(template).optString("view");

			String media = item.isNull("url") ? null : Functions.getUrlCache(Functions.toURL(item.getString("url")));
			if (media == null) return false;

			if (view.equals("image")) {
				Bitmap bitmap = Cache.decodeFile(media);
				if (bitmap == null) return false;
				ImageView image = new ImageView(activity);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setImageBitmap(bitmap);
				show(image);
				return true;
			}

			if (view.equals("video")) {
				try {
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					retriever.setDataSource(media);
					String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					retriever.release();
					durationVideo = Integer.parseInt(duration);
				} catch (Exception e) { durationVideo = 0; }

				VideoView video = new VideoView(activity);
				video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override public void onCompletion(MediaPlayer mp) { if (activity instanceof PlayerActivity) ((PlayerActivity) activity).next(); }
				});
				video.setVideoPath(media);
				show(video);
				video.start();
				return true;
			}
		} catch (Exception e) { Log.out("ERROR ViewsControl.CreateViews(" + module + "): " + e.getMessage()); }

		return false;
	}

	public int getDurationVideo() { return durationVideo; }

	private void show(View view) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		tela.removeAllViews();
		tela.addView(view, params);
	}
}
