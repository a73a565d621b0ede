/*
 * Lets the user file an observation: a photo, from the camera or the gallery, plus a title and a
 * text, tagged with the device's location and posted to a server. onCreate wires the buttons. A
 * photo result reaches onActivityResult, which decodes the image into bitmap and bitmapFile and
 * then calls geolocalisation. The first location fix stores latitude and longitude and shows the
 * send button. Sending needs a non-empty title and runs photoUploadTask, which posts a multipart
 * form built from these shared fields. The capture file is deleted in onDestroy, and location
 * updates are removed in onStop.
 */
package com.lanvitix.predict.mypredict;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Observations extends PredictActivity {

    private final static int STOPUPLOADING = 0;
    private final static int STOPGEOLOC = 0;
    private WebView webview;
    private String urlToLoad;
    private Context context;
    private String userId;
    private String userName;
    private ImageView imageAlerte;
    /**
     * Both are overwritten from the two text boxes just before each upload, so these placeholder
     * values never reach the server; the only place that starts an upload copies the boxes first.
     */
    private String titre_alerte = "titre exemple";
    private String texte_alerte = "texte exemple";

    private EditText txt_titre;
    private EditText txt_texte;

    private ImageButton bt_retour;
    private ImageButton bt_photo;
    private ImageButton bt_album;
    private ImageButton bt_envoyer;

    /**
     * Request codes given to startActivityForResult; onActivityResult uses them to tell a camera
     * capture from a gallery pick.
     */
    protected int CAMERA = 512;
    protected int ALBUM = 128;

    /**
     * Created by geolocalisation, so it stays null until a photo has been accepted; this is why
     * onStop checks it.
     */
    LocationManager mLocationManager;
    private double longitude;
    private double latitude;

    private TextView statutGPS;

    protected ProgressDialog mProgressDialog;
    protected AlertDialog mAlertDialog;

    /**
     * Set in onActivityResult: bitmap is the downscaled decode, and bitmapFile is the file whose
     * bytes the upload actually sends.
     */
    private Bitmap bitmap;
    private File bitmapFile;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation);

        context = getApplicationContext();

        webview = (WebView) findViewById(R.id.webView);
        statutGPS = (TextView) findViewById(R.id.textView23);

        bt_retour = (ImageButton) findViewById(R.id.bt_retour);
        bt_retour.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // récupération de userId dans les SharedPreferences

        SharedPreferences sharedPref = context.getSharedPreferences(
                "UserInfos", Context.MODE_PRIVATE);
        // Falls back to 'vide' when no user is stored, and that value is then sent unchanged as
        // userID.
        userId = sharedPref.getString("userId", "vide");

        txt_titre = (EditText) findViewById(R.id.txt_titre);
        txt_texte = (EditText) findViewById(R.id.txt_texte);

        bt_photo = (ImageButton) findViewById(R.id.bt_photo);
        bt_album = (ImageButton) findViewById(R.id.bt_album);
        bt_envoyer = (ImageButton) findViewById(R.id.bt_envoyer);
        // Hidden until a location fix arrives. Location is only requested after a photo result, so
        // an upload can't start without a photo and coordinates.
        bt_envoyer.setVisibility(View.GONE);


        imageAlerte = (ImageView) findViewById(R.id.imageAlerte);

        bt_photo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent cameraIntent = new Intent(
                        android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

                //Sauvegarde de l'image sur la carte SD

                File path = new File(Environment.getExternalStorageDirectory(),
                                                                getPackageName());

                // Captures go in a folder named after the package on external storage; mkdir
                // creates only this last folder level.
                if (!path.exists()){path.mkdir();}
                bitmapFile = new File(path, "image_alerte.jpg");

                // Deleting the previous capture first means onActivityResult finds the file only
                // if the camera wrote a new one.
                if (bitmapFile.exists())
                {
                    bitmapFile.delete();
                }
                Uri outputFileUri = Uri.fromFile(bitmapFile);
                // EXTRA_OUTPUT asks the camera app to write the picture to this file, which
                // onActivityResult then reads back.
                cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri);

                startActivityForResult(cameraIntent, CAMERA);

            }
        });



        bt_album.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // on pioche dans la mémoire 

                Intent cameraIntent = new Intent();
                cameraIntent.setAction(Intent.ACTION_PICK);
                cameraIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(cameraIntent, ALBUM);

            }
        });


        bt_envoyer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Only the title is required; an empty text box is sent as an empty string.
                if(!txt_titre.getText().toString().equals("")){

                    titre_alerte=txt_titre.getText().toString();
                    texte_alerte=txt_texte.getText().toString();

                    new photoUploadTask().execute();

                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Observations.this);
                    builder.setMessage("Vous devez saisir un titre.")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                public void onClick(final DialogInterface dialog, final int id) {
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();



                }

            }
        });

    } // Fin OnCreate


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change that reaches this method locks the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The path is rebuilt instead of using bitmapFile. After a gallery pick, bitmapFile points
        // at the gallery's own file, so this restricts the delete to the app's capture file.
        bitmap = null;

        File path = new File(Environment.getExternalStorageDirectory(), getPackageName());

        bitmapFile = new File(path, "image_alerte.jpg");

        // On efface l'image du répertoire de l'app
        bitmapFile.delete();
        
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // bitmapFile is reset to the capture file on every result, including gallery picks, before
        // the album branch replaces it.
        File path = new File(Environment.getExternalStorageDirectory(),getPackageName());
        bitmapFile = new File(path, "image_alerte.jpg");

        if (requestCode == CAMERA ) {


            if (bitmapFile.exists()){

                System.out.println("Image trouvée");
                bitmap = decodeFile(bitmapFile);

                imageAlerte.setImageBitmap(bitmap);
                // Reached only when the capture file exists, so a camera result that wrote nothing
                // shows no image and starts no location request.
                geolocalisation();

            }

            
        }


        if (requestCode == ALBUM && data != null) {

            Uri selectedImage = data.getData();

            bitmapFile = new File(selectedImage.getPath());
            // une image de la médiathèque (content://) : son fichier est donné par la colonne DATA
            Cursor cursor = getContentResolver().query(selectedImage, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    bitmapFile = new File(cursor.getString(0));
                }
                cursor.close();
            }
            bitmap = decodeFile(bitmapFile);

            // The preview is loaded straight from the URI, while bitmap comes from the resolved
            // file, so the two can differ if the path lookup failed.
            imageAlerte.setImageURI(selectedImage);

            System.out.println("IMAGE PATH: "+bitmapFile.getPath());

            geolocalisation();

                
        }

    }


    // Décode l'image en la sous-échantillonnant tant que les deux côtés restent >= 500 px
    private Bitmap decodeFile(File f) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass only reads the dimensions into o and allocates no pixels. The stream
            // is reopened afterwards because this pass has consumed it.
            o.inJustDecodeBounds = true;
            FileInputStream stream = new FileInputStream(f);
            BitmapFactory.decodeStream(stream, null, o);
            stream.close();
            final int REQUIRED_SIZE = 500;
            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;
            // Example: a 3000x2000 image halves to 1500x1000 (scale 2) and then 750x500 (scale 4).
            // The next halving would give 375x250, below 500, so it decodes with inSampleSize 4,
            // at about 750x500. An 800x1200 image stays at scale 1.
            while (true) {
                if (width_tmp / 2 < REQUIRED_SIZE
                        || height_tmp / 2 < REQUIRED_SIZE) {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale *= 2;
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            stream = new FileInputStream(f);
                bitmap = BitmapFactory.decodeStream(stream, null, o2);
            stream.close();

        } catch (IOException e) {
        }
        // Any IOException, including a missing file, leaves bitmap null, and the caller stores
        // that null as is.
        return bitmap;
    }


    //=================================================
    //====================SUR STOP onStop()============
    //=================================================

    @Override
    protected void onStop(){

        super.onStop();

        // Removes only the listener from the most recent geolocalisation call.
        if (mLocationManager!=null) {
            mLocationManager.removeUpdates(listener);

        }

    }



    //====================================================
    //===============FONCTION DE GEOLOCALISATION==========
    //====================================================

    private void geolocalisation(){


        // The dialog is cancelable, but cancelling only closes it: the location request keeps
        // running and can still show the send button later.
        mProgressDialog = ProgressDialog.show(this, "Géolocalisation", "en cours ...", true, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });


        //======================GEOLOCALISATION============
        //

            mLocationManager=(LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
            // Zero time and distance thresholds ask for fixes as soon as either provider has one.
            // Because the same object is registered with both providers, one removeUpdates call
            // stops both.
            listener = new MyLocationlistener();

            //on ouvre à la demande le service des 2 types et on s'inscrit aux updates des 2 providers
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,0,0, listener);
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);

            // Pour fermer le gestionnaire de localisation et arreter les notifications des providers
            // cette méthode est dans OnStop() ici


    }


    LocationListener gpsLocationListener;
    LocationListener networkLocationListener;
    /**
     * The listener most recently registered by geolocalisation, kept so onStop can unregister it.
     */
    LocationListener listener;





    /**
     * Keeps only the first fix: it records the coordinates and unregisters itself from both
     * providers at once, because a single instance is registered with each.
     */
    public class MyLocationlistener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

            latitude=location.getLatitude();
            longitude=location.getLongitude();


            System.out.println("CoordonnéesGPS:"+location.getLongitude()+":"+location.getLatitude());

            mLocationManager.removeUpdates(this);

            mProgressDialog.dismiss();
            // Showing the button here is the only thing that makes uploading possible, and it ties
            // every upload to a recorded fix.
            bt_envoyer.setVisibility(View.VISIBLE);
            statutGPS.setText("Géolocalisé");



        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }







    }

     //************************************************************************************//
     //************************************************************************************//
     //********************************UPLOADING*******************************************//
     //************************************************************************************//


     class photoUploadTask extends AsyncTask<Void,Void,String> {
        /**
         * Shown from onPreExecute until onPostExecute. Cancelling it cancels the task, and
         * AsyncTask then skips onPostExecute, so no result dialog appears.
         */
        private ProgressDialog dialog;

         @Override
         protected void onPreExecute() {
             dialog = new ProgressDialog(Observations.this);
             dialog.setMessage("Envoi...");
             dialog.setIndeterminate(false);
             dialog.setProgress(0);

             dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                 @Override
                 public void onCancel(DialogInterface dialog) {
                     System.out.println("Arret de l'asynctask");

                     photoUploadTask.this.cancel(true);
                 }
             });

             dialog.show();
         }

         
         @Override
         protected String doInBackground(Void... unused) {

             try {

                 ByteArrayOutputStream bos = new ByteArrayOutputStream();

                 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                 byte[] data = bos.toByteArray();


                 HttpClient client = new DefaultHttpClient();
                 HttpPost post = new HttpPost(getString(R.string.url_observation));

                 MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
                 entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                 // The 'userfile' part is the file on disk, so a camera capture is uploaded at
                 // full size, not as the downscaled bitmap.
                 entityBuilder.addBinaryBody("userfile", bitmapFile);

                 entityBuilder.addTextBody("titre", titre_alerte);
                 entityBuilder.addTextBody("texte", texte_alerte);

                 // The coordinates are sent as decimal text from the last recorded fix.
                 entityBuilder.addTextBody("latitude", String.valueOf(latitude));
                 entityBuilder.addTextBody("longitude", String.valueOf(longitude));

                 entityBuilder.addTextBody("userID", userId);

                 HttpEntity entity = entityBuilder.build();
                 post.setEntity(entity);

                 HttpResponse response = client.execute(post);
                 HttpEntity httpEntity = response.getEntity();

                 // The whole response body becomes the result that onPostExecute compares with
                 // 'success'.
                 return EntityUtils.toString(httpEntity);


             } catch (FileNotFoundException e) {
                 
                 e.printStackTrace();


             } catch (IOException e) {
             

                 e.printStackTrace();

             }

             // Reached only after an IOException. The empty string then shows as a failure dialog
             // with no server text.
             return "";
         }

         @Override
         protected void onPostExecute(String sResponse) {

             if (dialog.isShowing()) {
                 dialog.dismiss();
             }

             if (sResponse != null){

                 // The comparison is exact: a body such as 'success' followed by a newline, or
                 // 'Success', is reported as a failure that shows that text.
                 if (sResponse.equals("success")){

                     AlertDialog.Builder builder = new AlertDialog.Builder(Observations.this);
                     builder.setMessage("Envoi réussi.")
                             .setCancelable(false)
                             .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                 public void onClick(final DialogInterface dialog, final int id) {
                                 }
                             });

                     AlertDialog alert = builder.create();
                     alert.show();

                 } else {

                     System.out.println("RES:"+sResponse);
                     AlertDialog.Builder builder = new AlertDialog.Builder(Observations.this);
                     builder.setMessage("Echec de l'envoi:"+sResponse)
                             .setCancelable(false)
                             .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                 public void onClick(final DialogInterface dialog, final int id) {
                                 }
                             });

                     AlertDialog alert = builder.create();
                     alert.show();

                 }

             }

         }
    }



    
}
