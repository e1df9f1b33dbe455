/*
 * Static helpers for a photo-picking flow. They convert picked items or URIs into PhotoSource
 * lists or FileProvider content URIs, launch camera and crop activities from the available host,
 * and show a blocking progress dialog. Every launch goes through startIntentRequest, which prefers
 * the host's fragment and otherwise uses its activity. Cropping first looks for an installed app
 * that can handle the crop intent, and falls back to the bundled Crop screen only when none
 * exists.
 */
package photo.picker.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.soundcloud.android.crop.Crop;

import photo.picker.core.model.ExceptionType;
import photo.picker.core.model.IntentRequest;
import photo.picker.core.model.TakeException;
import photo.picker.lib.core.PhotoPickerImpl;
import photo.picker.lib.model.CropOptions;
import photo.picker.lib.model.PhotoSource;
import photo.picker.lib.model.PickerHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.devio.takephoto.R;

public class PhotoPickerHelper {
	public static final String TAG = CropIntentFactory.class.getName();

	public static ArrayList<Uri> toProviderUris(Context context, ArrayList<d.b.a.c.b_2> photoItems) {

		ArrayList<Uri> uris = new ArrayList<>();

		for (d.b.a.c.b_2 item : photoItems) {
			// Each item's c string is used as a file path and turned into a content URI under the
			// app's provider authority. Output order follows input order.
			uris.add(FileProvider.getUriForFile(context, ProviderAuthority.getAuthority(context), new File(item.c)));
		}
		return uris;
	}


	public static ArrayList<PhotoSource> toImagesFromUris(ArrayList<Uri> photoItems, PhotoSource.SourceType type) {

		ArrayList<PhotoSource> images = new ArrayList<>();

		for (Uri photoItem : photoItems) {
			images.add(PhotoSource.fromUri(photoItem, type));
		}
		return images;
	}

	public static ArrayList<PhotoSource> toImagesFromItems(ArrayList<d.b.a.c.b_2> photoItems, PhotoSource.SourceType type) {

		ArrayList<PhotoSource> images = new ArrayList<>();

		for (d.b.a.c.b_2 photoItem : photoItems) {
			// Same conversion as toImagesFromUris, but built from each item's path string; every
			// result carries the one given source type.
			images.add(PhotoSource.fromPath(photoItem.c, type));
		}
		return images;
	}

	public static void startIntentRequest(PickerHost host, IntentRequest request) {
		if (host.getFragment() != null) {
			// Starting from the fragment sends the result to the fragment's onActivityResult
			// rather than the activity's.
			host.getFragment().startActivityForResult(request.getIntent(), request.getRequestCode());
		} else {
			host.getActivity().startActivityForResult(request.getIntent(), request.getRequestCode());
		}
	}

	public static void startCameraIntent(PickerHost host, IntentRequest request) throws TakeException {
		PackageManager pm = host.getActivity().getPackageManager();
		// An empty match list means no installed activity can take the capture intent. In that
		// case the user gets a toast and the caller gets a TakeException with TYPE_NO_CAMERA
		// instead of a launch.
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(
				request.getIntent(),
				PackageManager.MATCH_ALL);

		if (resolveInfo.isEmpty()) {
			Toast.makeText(
					host.getActivity(),
					host.getActivity().getResources().getText(R.string.tip_no_camera),
					Toast.LENGTH_SHORT
			).show();

			throw new TakeException(ExceptionType.TYPE_NO_CAMERA);
		} else {
			startIntentRequest(host, request);
		}
	}

	public static void startCrop(PickerHost host, Uri uri, Uri outUri, CropOptions options) {
		// Picks the crop mode. A positive width times height fixes the aspect ratio, for example
		// 16 by 9 gives 144. Otherwise a positive max width times max height caps the output size.
		// When both products are zero, for example all four values 0, the crop is square. Each
		// mode passes the fragment to start when there is one, so the result reaches it.
		if ((options.getWidth() * options.getHeight()) > 0) {
			if (host.getFragment() != null) {
				Crop crop = Crop.of(uri, outUri);
				crop.withAspect(options.getWidth(), options.getHeight());
				crop.start(host.getActivity(), host.getFragment());
			} else {
				Crop crop = Crop.of(uri, outUri);
				crop.withAspect(options.getWidth(), options.getHeight());
				crop.start(host.getActivity());
			}
		} else if ((options.getMaxWidth() * options.getMaxHeight()) > 0) {
			if (host.getFragment() != null) {
				Crop crop = Crop.of(uri, outUri);
				crop.withMaxSize(options.getMaxWidth(), options.getMaxHeight());
				crop.start(host.getActivity(), host.getFragment());
			} else {
				Crop crop = Crop.of(uri, outUri);
				crop.withMaxSize(options.getMaxWidth(), options.getMaxHeight());
				crop.start(host.getActivity());
			}
		} else if (host.getFragment() != null) {
			Crop crop = Crop.of(uri, outUri);
			crop.asSquare();
			crop.start(host.getActivity(), host.getFragment());
		} else {
			Crop crop = Crop.of(uri, outUri);
			crop.asSquare();
			crop.start(host.getActivity());
		}
	}

	public static void startCropByAppOrBuiltIn(PickerHost host, Uri source, Uri destination, CropOptions options) {
		Intent intent = CropIntentFactory.createIntent(source, destination, options);
		PackageManager pm = host.getActivity().getPackageManager();
		List<ResolveInfo> resolveInfo = pm.queryIntentActivities(
				intent,
				PackageManager.MATCH_ALL);

		// 没有可处理裁剪意图的应用时，改用内置裁剪
		if (resolveInfo.isEmpty()) {
			startCrop(host, source, destination, options);
		} else {
			// The crop app's result comes back under PhotoPickerImpl.REQUEST_CROP_BY_APP, unlike
			// the built-in Crop path.
			startIntentRequest(host, new IntentRequest(
					CropIntentFactory.createIntent(source, destination, options), PhotoPickerImpl.REQUEST_CROP_BY_APP));
		}
	}

	public static boolean isLenovoDevice() {
		String androidVersion = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		// The logged release and SDK level do not affect the answer. Only a manufacturer string
		// containing lenovo in any letter case gives true, and an empty or null one gives false.
		Log.i(TAG, "release:" + androidVersion + "sdk:" + sdkVersion);
		String manufacturer = Build.MANUFACTURER;
		return !TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().contains("lenovo");
	}

	public static ProgressDialog showProgressDialog(Activity activity, String... info) {
		// Returns null when the activity is null or finishing, so callers must check before
		// dismissing. Otherwise the dialog is titled with the first info string or the default tip
		// text. It cannot be cancelled by the user and is already showing when returned.
		if (activity != null && !activity.isFinishing()) {
			String defaultInfo = activity.getResources().getString(R.string.tip_tips);

			String resultInfo = defaultInfo;

			if (info != null && info.length > 0) {
				resultInfo = info[0];
			}

			ProgressDialog progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle(resultInfo);
			progressDialog.setCancelable(false);
			progressDialog.show();

			return progressDialog;
		} else {
			return null;
		}
	}

}
