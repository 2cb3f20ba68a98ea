/*
 * Lets a user fill four photo slots for the selected device from the camera or the gallery, crops
 * and shrinks each picture, and uploads the slots to the server. Tapping a slot stores its number
 * in photoType, which then carries through the pick dialog, the camera or gallery result, the crop
 * request and the crop result, so those steps run for one slot at a time in that order. On
 * creation two ServerRequest calls fetch the images already on the server and the device serial,
 * and the serial is needed to build the upload address. Uploading runs on a worker thread that
 * reads the path and done fields set on the UI thread and reports back through uiHandler with
 * message codes 16 to 19.
 */
package com.fw.gps.xinmai.yichen.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.ImageFadeListener;
import com.fw.gps.util.ServerRequest;
import com.fw.gps.util.SettingsStore;
import com.fw.gps.xinmai.yichen.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives its own ServerRequest responses, told apart by request codes 0 and 1, and handles
 * clicks on the four slots, the back button and the upload button.
 */
public class PhotoUpload extends BaseActivity implements ServerRequest.ResponseListener, View.OnClickListener {

    private ImageView photoView1;
    private ImageView photoView2;
    private ImageView photoView3;
    private ImageView photoView4;
    /**
     * File URI that the camera or the crop activity writes into, always the slot's file
     * temp/photo/<photoType>.jpg; set by capturePhoto or by the gallery branch before a crop is
     * started.
     */
    private Uri photoUri;
    /**
     * Slot number 1 to 4 of the photo view last tapped; every later step of picking, cropping and
     * saving writes into this slot.
     */
    private int photoType;
    /**
     * Set by startUpload when at least one slot has a local photo; only then does message 17 show
     * the success toast.
     */
    private boolean hasPhoto;

    /**
     * Serial from the GetDeviceDetail response; while it is still empty an upload attempt stops at
     * once with the failure message.
     */
    private String deviceSn;

    private ImageButton backButton;
    Button uploadButton;

    /**
     * Local files to upload per slot; null means nothing was picked for that slot, and startUpload
     * then treats the slot as already done.
     */
    private String path1;
    private String path2;
    private String path3;
    private String path4;

    /**
     * Image URLs the server already holds for each slot, filled from the GetDeviceAnzhuangImg
     * response.
     */
    private String url1;
    private String url2;
    private String url3;
    private String url4;

    AlertDialog pickDialog;

    /**
     * Worker running uploadRunnable; startUpload checks isAlive so that only one run exists at a
     * time.
     */
    private Thread uploadThread;

    /**
     * Per-slot completion flags written by startUpload on the UI thread and then by the worker;
     * the worker loops until all four are true.
     */
    private boolean done1;
    private boolean done2;
    private boolean done3;
    private boolean done4;

    /**
     * Created on the UI thread, so messages sent from the worker run here: 16 shows the loading
     * dialog, 17 reports success, 18 reports failure, 19 hides the dialog and re-enables the
     * button.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 16:
                        // Disabling the button while a slot uploads keeps the user from pressing
                        // it again until message 19 arrives.
                        uploadButton.setEnabled(false);
                        super.handleMessage(msg);
                        showLoading(getResources().getString(R.string.uploading));
                        break;
                    case 17:
                        // With no local photo, for example only url1 set, the worker ends at once
                        // and the success toast is skipped.
                        if (hasPhoto) {
                            Toast.makeText(PhotoUpload.this,
                                getResources().getString(R.string.upadload_done), Toast.LENGTH_SHORT)
                                .show();
                        }
                        break;
                    case 18:
                        Toast.makeText(PhotoUpload.this,
                            getResources().getString(R.string.upian_fialed), Toast.LENGTH_SHORT)
                            .show();
                        break;
                    case 19:
                        // The worker always sends 19 before 17 or 18, so the dialog is gone before
                        // the toast appears.
                        dismissLoading();
                        uploadButton.setEnabled(true);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Uploads the pending slots one after another and stops the whole run at the first slot that
     * fails three times.
     */
    private Runnable uploadRunnable = new Runnable() {

        @Override
        public void run() {
            // Each pass takes the lowest-numbered slot still pending: with only path3 set, flags
            // 1, 2 and 4 start true, slot 3 is sent and the loop then ends.
            while (!(done1 && done2 && done3 && done4)) {
                try {
                    String upPath = "";
                    int upType = 0;
                    if (!done1) {
                        upType = 1;
                        upPath = path1;
                    } else if (!done2) {
                        upType = 2;
                        upPath = path2;
                    } else if (!done3) {
                        upType = 3;
                        upPath = path3;
                    } else if (!done4) {
                        upType = 4;
                        upPath = path4;
                    }

                        if (!TextUtils.isEmpty(deviceSn)) {
                            // The address carries the serial as ID and the slot number as Img, so
                            // the server learns which slot the file belongs to.
                            String uploadUrl =
                                SettingsStore.getInstance(PhotoUpload.this).getUploadUrl() + "?ID="
                                + deviceSn
                                + "&DevicePassDEVICE_PASSWORD"
                                + "&Img="
                                + upType;
                            // Sent once per slot; showLoading dismisses any earlier dialog, so
                            // several slots do not stack dialogs.
                            uiHandler.sendEmptyMessage(16);
                            boolean success = false;
                            // Up to three attempts per slot; postFile returns false on any error
                            // or on a status other than 200.
                            int times = 3;
                            while (!success && times > 0) {
                                times--;
                                success = postFile(null, "pic", new File(upPath), upType + ".jpg", uploadUrl);
                                if (success) {
                                    break;
                                }
                            }
                            // After three failures the run ends: later slots are not tried and
                            // their done flags stay false until the next startUpload resets them.
                            if (!success && times == 0) {
                                uiHandler.sendEmptyMessage(19);
                                uiHandler.sendEmptyMessage(18);
                                return;
                            } else {
                                // Marking the slot done makes the next pass move on to the
                                // following pending slot.
                                switch (upType) {
                                    case 1:
                                        done1 = success;
                                        break;
                                    case 2:
                                        done2 = success;
                                        break;
                                    case 3:
                                        done3 = success;
                                        break;
                                    case 4:
                                        done4 = success;
                                        break;
                                }
                            }
                        } else {
                            // Without the device's serial there is no upload address to wait for.
                            uiHandler.sendEmptyMessage(19);
                            uiHandler.sendEmptyMessage(18);
                            return;
                        }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached only once all four flags are true, meaning every picked slot was accepted.
            uiHandler.sendEmptyMessage(19);
            uiHandler.sendEmptyMessage(17);
        }
    };
    /**
     * Dialog currently on screen, or null when none is shown.
     */
    private Dialog loadingDialog;


    /**
     * Ignores the message content and shows every non-empty server URL in its slot's view with a
     * fade-in listener.
     */
    private Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!TextUtils.isEmpty(url1)) {
                ImageLoader.getInstance().displayImage(url1, photoView1, new ImageFadeListener());
            }
            if (!TextUtils.isEmpty(url2)) {
                ImageLoader.getInstance().displayImage(url2, photoView2, new ImageFadeListener());
            }
            if (!TextUtils.isEmpty(url3)) {
                ImageLoader.getInstance().displayImage(url3, photoView3, new ImageFadeListener());
            }
            if (!TextUtils.isEmpty(url4)) {
                ImageLoader.getInstance().displayImage(url4, photoView4, new ImageFadeListener());
            }
        }
    };

    /**
     * Builds a non-cancelable dialog from the progressbar layout with a running animation and the
     * given text, so the back key cannot close it while an upload runs.
     */
    public static Dialog createLoadingDialog(Context act, String msg) {
        View view = LayoutInflater.from(act).inflate(R.layout.progressbar, null);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
        ImageView image = (ImageView) view.findViewById(R.id.img);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);

        Animation anim = AnimationUtils.loadAnimation(act, R.anim.anim);
        image.startAnimation(anim);

        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(act, R.style.dialog_loading);
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(
            layout,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        return loadingDialog;
    }

    void reset() {

    }

    /**
     * Uses request code 0, which onResponse routes to the branch that reads the four image URLs.
     */
    private void requestDeviceImages() {
        ServerRequest request = new ServerRequest(this, 0, null, "GetDeviceAnzhuangImg");
        Map<String, String> params = new HashMap<>();
        params.put("DeviceID", String.valueOf(SettingsStore.getInstance(this).getSelectedDevice()));

        request.setResponseListener(this);
        request.execute(params);

    }

    /**
     * Uses request code 1, which onResponse routes to the branch that reads the device serial.
     */
    private void requestDeviceDetail() {
        ServerRequest request = new ServerRequest(this, 1, null, "GetDeviceDetail");
        Map<String, String> params = new HashMap<>();
        params.put("DeviceID", String.valueOf(SettingsStore.getInstance(this).getSelectedDevice()));
        params.put("TimeZones", SettingsStore.getInstance(this).getTimeZone());

        request.setResponseListener(this);
        request.execute(params);

    }

    /**
     * Offers gallery or camera for the slot in photoType; both buttons close the dialog after
     * starting their activity.
     */
    private void showPickDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Any dialog left from an earlier tap is closed first so two choosers never stay open
        // together.
        if (pickDialog != null) {
            pickDialog.dismiss();
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 0);
        Button selectPhoto = new Button(PhotoUpload.this);
        selectPhoto.setText(R.string.select);
        selectPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                // Request code 2 sends the picked image to the gallery branch of onActivityResult.
                startActivityForResult(intent, 2);
                pickDialog.dismiss();
            }
        });
        layout.addView(selectPhoto);

        Button takePhoto = new Button(PhotoUpload.this);
        takePhoto.setText(R.string.camera);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // capturePhoto starts the camera with request code 1.
                capturePhoto(photoType);
                pickDialog.dismiss();
            }
        });

        layout.addView(takePhoto);

        dialog.setTitle(R.string.choose_photo);
        dialog.setView(layout);
        pickDialog = dialog.create();
        pickDialog.show();
    }

    /**
     * Reads the crop written to temp/photo/<photoType>.jpg, saves a thumbnail for display and
     * records the cropped file as the slot's upload path.
     */
    private void onCropResult(Intent data) {
        try {
            // Same folder and name that capturePhoto or the gallery branch gave the crop activity
            // as its output.
            String path = getExternalFilesDir("temp").getPath();
            path += "/photo/";

            String name = photoType + ".jpg";
            InputStream in = new FileInputStream(path + name);
            Bitmap cropped = BitmapFactory.decodeStream(in);
            in.close();
            // A crop that cannot be decoded is not taken as the photo.
            if (cropped == null) {
                return;
            }
            // saveSmallImage first sets the slot path to the thumbnail; the switch below then sets
            // it back to the cropped file, so the upload sends the crop while the view shows the
            // thumbnail.
            Bitmap smallImage = scaleBitmap(cropped);
            saveSmallImage(smallImage);
            switch (photoType) {
                case 1:
                    path1 = path + name;
                    break;
                case 2:
                    path2 = path + name;
                    break;
                case 3:
                    path3 = path + name;
                    break;
                case 4:
                    path4 = path + name;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Scales a bitmap to fit inside 400 by 300 while keeping its proportions: a 1200 by 600 image
     * gives scaleX 0.333 and scaleY 0.5, so the factor 0.333 yields 400 by 200.
     */
    private static Bitmap scaleBitmap(Bitmap origin) {
        Matrix matrix = new Matrix();
        int targetWidth = 400;
        int targetHeight = 300;
        float scaleX = (float) targetWidth / origin.getWidth();
        float scaleY = (float) targetHeight / origin.getHeight();
        // The smaller of the two factors is taken so that both sides fit inside the target.
        float scale = scaleX > scaleY ? scaleY : scaleX;
        // A factor of zero or less falls back to 0.1.
        if (scale <= 0) {
            scale = 0.1f;
        }
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
    }

    /**
     * Replaces any dialog on screen with a new one showing msg; failures are only printed.
     */
    private void showLoading(String msg) {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            loadingDialog = createLoadingDialog(this, msg);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Starts the camera with request code 1, telling it to write the picture to the slot's file in
     * temp/photo.
     */
    private void capturePhoto(int type) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String path = getExternalFilesDir("temp").getPath();
        path += "/photo/";

        String name = type + ".jpg";
        File file = new File(path);
        // The folder is created first so the output file has a parent directory.
        if (!file.exists()) {
            file.mkdirs();
        }

            photoUri = Uri.fromFile(new File(path, name));

        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        startActivityForResult(intent, 1);
    }

    /**
     * Sets the done flags from the slot paths and starts a new worker, unless one is still
     * running.
     */
    private void startUpload() {
        // One upload at a time: the running one owns the done flags.
        if (uploadThread != null && uploadThread.isAlive()) {
            return;
        }
        // Reset on each run so that an earlier run's state does not decide the success toast.
        hasPhoto = false;
        uploadThread = new Thread(uploadRunnable);
        // A slot without a local path needs no upload and counts as done from the start.
        if (path1 == null) {
            done1 = true;
        } else {
            done1 = false;
            hasPhoto = true;
        }
        if (path2 == null) {
            done2 = true;
        } else {
            done2 = false;
            hasPhoto = true;
        }
        if (path3 == null) {
            done3 = true;
        } else {
            done3 = false;
            hasPhoto = true;
        }
        if (path4 == null) {
            done4 = true;
        } else {
            done4 = false;
            hasPhoto = true;
        }
        // Started only after all flags are set, so the worker sees them once it begins.
        uploadThread.start();
    }

    /**
     * 保存缩略图并显示在当前选中的位置
     */
    public void saveSmallImage(Bitmap bitmap) {
        // Names the thumbnail by the current time down to the second; a second save within the
        // same second deletes and rewrites the same file.
        String path = getExternalFilesDir("temp").getPath();
        path += "/small/";
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String name = format.format(new Date()) + ".jpg";

        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }

        file = new File(path, name);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outStream = null;

        try {
            outStream = new FileOutputStream(file);
            // Written as JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
            outStream.flush();
            outStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                outStream.close();
            } catch (IOException ignored) {
            }
        }
        // Records the thumbnail as the slot path and shows it in the slot's view.
        switch (photoType) {
            case 1:
                path1 = path + name;
                photoView1.setImageURI(Uri.parse(path + name));
                break;
            case 2:
                path2 = path + name;
                photoView2.setImageURI(Uri.parse(path + name));
                break;
            case 3:
                path3 = path + name;
                photoView3.setImageURI(Uri.parse(path + name));
                break;
            case 4:
                path4 = path + name;
                photoView4.setImageURI(Uri.parse(path + name));
                break;
        }
    }

    /**
     * Asks a crop activity to cut a square from uri and write it to photoUri, answering with
     * request code 3.
     */
    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // On API 23 and later the crop app is granted read access to the source URI.
        if (Build.VERSION.SDK_INT >= 23) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // Output is a 300 by 300 JPEG; with return-data false the result comes back through the
        // file, not inside the Intent.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.putExtra(
            "outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 3);
    }

    /*
        上传文件服务器
         */
    public boolean postFile(Map params, String paramName, File file, String fileName, String urlStr) {
        // Sends one file as a multipart/form-data POST and returns true only on status 200; any
        // exception is printed and yields false.
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            long dataLength;

            // A blank fileName falls back to the file's own name.
            if ((fileName == null) || (fileName.trim().equals(""))) {
                fileName = file.getName();
            }
            StringBuilder sb = new StringBuilder();
            // Optional text fields become their own parts before the file part; the calls in this
            // class pass null.
            if (params != null) {
                Set entrySet = params.keySet();
                Iterator iter = entrySet.iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    String value = (String) params.get(name);
                    sb
                        .append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n")
                        .append("Content-Disposition: form-data; name=\"" + name + "\"\r\n")
                        .append("\r\n")
                        .append(value + "\r\n");
                }
            }
            // Part header for the file; the body after this is the raw file bytes.
            sb.append("------WebKitFormBoundaryT1HoybnYeFOGFlBR\r\n");
            sb.append(
                "Content-Disposition: form-data; name=\""
                + paramName
                + "\"; filename=\""
                + fileName
                + "\"\r\n");
            sb.append("Content-Type: image/jpeg\r\n");
            sb.append("\r\n");

            byte[] fileDiv = sb.toString().getBytes("UTF-8");
            byte[] endData = "\r\n------WebKitFormBoundaryT1HoybnYeFOGFlBR--\r\n".getBytes("UTF-8");

            System.out.println(sb.toString());
            // Content-Length is the header bytes plus the file plus the trailer: a 150-byte
            // header, a 20,000-byte file and a 46-byte trailer give 20,196.
            dataLength = fileDiv.length + file.length() + endData.length;

            URL url = new URL(urlStr);
            System.out.println("-url--" + urlStr);
            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");

            // The header names the boundary without the two extra leading dashes that each
            // delimiter line in the body adds, as multipart/form-data requires.
            conn.setRequestProperty(
                "Content-Type", "multipart/form-data; boundary=----WebKitFormBoundaryT1HoybnYeFOGFlBR");
            conn.setRequestProperty("Content-Length", String.valueOf(dataLength));

            conn.setDoOutput(true);
            OutputStream fos = conn.getOutputStream();

            is = new FileInputStream(file);

            // Written in order: part header, file in 1024-byte chunks, then the closing delimiter.
            fos.write(fileDiv);
            byte[] buffer = new byte[1024];

            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }

            fos.write(endData);
            is.close();
            fos.close();
            System.out.println(conn.getResponseMessage() + "-response--" + conn.getResponseCode());
            if (conn.getResponseCode() != 200) {
                return false;
            } else {
                System.out.println(fileName + "\ufffd\u03f4\ufffd\ufffd\u0279\ufffd");
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Closes the file and releases the connection on errors too.
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Binds the four slot views and both buttons to this activity's onClick, then starts both
     * server requests and the storage permission request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_photo_upload);
        photoView1 = (ImageView) findViewById(R.id.photo1);
        photoView2 = (ImageView) findViewById(R.id.photo2);
        photoView3 = (ImageView) findViewById(R.id.photo3);
        photoView4 = (ImageView) findViewById(R.id.photo4);
        backButton = (ImageButton) findViewById(R.id.img_back);
        uploadButton = (Button) findViewById(R.id.uploadButton);
        photoView1.setOnClickListener(this);
        photoView2.setOnClickListener(this);
        photoView3.setOnClickListener(this);
        photoView4.setOnClickListener(this);
        backButton.setOnClickListener(this);
        uploadButton.setOnClickListener(this);

        // Both requests run at once; their answers arrive through onResponse in either order.
        requestDeviceImages();
        requestDeviceDetail();
        StoragePermissions.requestStoragePermission(this);
    }

    /**
     * Passes the outcome of the storage permission request on to StoragePermissions.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        StoragePermissions.onStoragePermissionResult(this, requestCode, grantResults);
    }

    /**
     * Routes the three request codes: 1 camera, 2 gallery, 3 crop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1: // 拍照
                // The camera wrote to photoUri, so that file becomes the crop source and is
                // overwritten by the crop result.
                if (resultCode == RESULT_OK) {
                    if (photoUri != null) {
                        cropPhoto(photoUri);
                    }
                }
                break;
            case 2: // 从相册选
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        // For a gallery pick the source is the returned URI and photoUri is
                        // pointed at the slot's file, so the crop writes where onCropResult reads.
                        String path = getExternalFilesDir("temp").getPath();
                        path += "/photo/";
                        String name = photoType + ".jpg";
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        photoUri = Uri.fromFile(new File(path, name));
                        cropPhoto(data.getData());
                    }
                }
                break;
            case 3:
                // The crop result is read from the file only when an Intent came back.
                if (data != null) {
                    onCropResult(data);
                }
                break;
        }
    }

    /**
     * An empty result is ignored; a JSON answer counts only when its state field is 0.
     */
    @Override
    public void onResponse(String method, int requestCode, String result) {
        if (!TextUtils.isEmpty(result)) {
            try {
                if (requestCode == 0) {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("state") == 0) {
                        url1 = object.getString("img1");
                        url2 = object.getString("img2");
                        url3 = object.getString("img3");
                        url4 = object.getString("img4");
                        // Image display goes through imageHandler rather than running directly
                        // here.
                        imageHandler.sendEmptyMessage(0);
                    }
                } else if (requestCode == 1) {
                    JSONObject object = new JSONObject(result);
                    if (object.getInt("state") == 0) {
                        deviceSn = object.getString("sn");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Slot taps store the slot number before the chooser opens; the upload button checks slot 1
     * first.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.uploadButton:
                boolean upload1 = !(path1 == null && TextUtils.isEmpty(url1));
                boolean upload2 = !(path1 == null && TextUtils.isEmpty(url1));
                // Slot 1 must have either a local photo or an image already on the server before
                // any upload starts.
                if ((path1 == null && TextUtils.isEmpty(url1))) {
                    Toast.makeText(
                        this, getResources().getString(R.string.please_pick_photo), Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                if (upload1 && upload2) {
                    startUpload();
                }
                break;
            case R.id.photo1:
                photoType = 1;
                showPickDialog();
                break;
            case R.id.photo2:
                photoType = 2;
                showPickDialog();
                break;
            case R.id.photo3:
                photoType = 3;
                showPickDialog();
                break;
            case R.id.photo4:
                photoType = 4;
                showPickDialog();
                break;
        }
    }
}
