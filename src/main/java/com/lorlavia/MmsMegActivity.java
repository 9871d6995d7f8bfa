/*
 * Builds a single screen for composing a multimedia message: a phone number field, a three-row
 * list (subject, attachment, text) and a captcha entry. The send request goes to a
 * ConnectionThread, and the screen reacts to the results that arrive as messages in HandlerMess.
 * Nearly all state sits in public static fields shared with other classes. SharedPreferences under
 * "Settings" keep the text, subject, number, several counters and a 10 by 7 grid of per-message
 * status strings, through LoadSettings and SaveSettings. Attachments come from the camera, gallery
 * or file picker via onActivityResult, where images are recompressed below 80000 bytes into
 * MainData and scaled into a preview. onResume starts a status request unless ResumeOnCam marks a
 * return from an activity this screen launched, and a non-zero BlockTouch, set during the
 * 30-second ad overlay, turns most input handlers into no-ops.
 */
package com.lorlavia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MmsMegActivity extends Activity {

    //google play
    public static int SmsSendOk = 0;
    /**
     * A value of 1 stops the rating prompt for good. Zero or less, with at least one successful
     * send, makes the back key show it; the neutral button counts down and resets to 1 at -2.
     */
    public static int CountGoToGooglePlay = 0;
    //END google play

    static final String DEBUG_TAG = "MMSmeg";

    /**
     * Compared with NewVersion when message 200 arrives; a lower AppVersion opens UpdateDialog.
     */
    public static float AppVersion = 1.7f;
    public static float        NewVersion;
    /**
     * Parsed as the target URI by UpdateDialog and by CrackDialog type 0.
     */
    public static String       LinkApp = "";
    public static String       UpdateMessage = "";
    /**
     * A value longer than two characters makes message 200 open CrackDialog(0) with this text.
     */
    public static String       CrackMessage = "";
    public static int                 RefreshNumber = 0;
    /**
     * Non-zero while the ad overlay is shown; the menu, list, number and send handlers check it
     * and return early.
     */
    public static int                 BlockTouch = 0;
    public static String              NameApp = "";
    /**
     * Static references to the live activity, used by the dialog builders and by the ad setup in
     * HandlerMess.
     */
    public static Context             context;
    public static Activity            activ;
    /**
     * Working bitmap of the attached image, replaced by every rotate and resize step;
     * CamBitmapIcon is the screen-scaled preview that list row 1 shows when FileType is 1.
     */
    public static Bitmap              CamBitmap = null;
    public static Bitmap              CamBitmapIcon = null;
    /**
     * When 1, RefrCaptcha shows an indeterminate spinner beside the captcha.
     */
    public static int                 CaptchaRefresh = 0;
    public static ProgressDialog      WaitSend;
    public static int[]               MegPref = null;
    /**
     * Allocated as 15 rows of 10 columns. Only rows 0 to 9 and columns 0 to 6 are persisted. Row 0
     * holds the newest sent message after MoveListS.
     */
    public static String[][]          StatusMMS;
    /**
     * Encoded bytes of the attachment; null means nothing is attached, and CLSend then refuses to
     * send.
     */
    public static byte[]                  MainData = null;
    public static String              Text = "";
    public static String              Subject = "";
    public static ProgressBar         PB;
    public static ProgressBar         PBD;
    public static Button              BuyProgram;
    public static ImageButton         PhoneBook;
    public static String              ErrorMessage = "";
    /**
     * Copied into StatusMMS row 0 by MoveListS and cleared before each fresh status request.
     */
    public static String              cookies = "";
    /**
     * Defaults to 7; LoadSettings and the parse failures in TW and the contact result fall back to
     * this value.
     */
    public static Long            TelNumber = 7L;
    public static int                 TelNumberCod = 0;
    public static int                 TelNumberNum = 0;
    public static String              CaptchaNum = "";
    /**
     * Captcha text typed by the user with spaces turned into '+'. Sending needs more than two
     * characters.
     */
    public static String              captcha = "";
    public static final String        PicName = "Pic.jpg";
    /**
     * Captcha picture shown in the main layout and in the captcha dialog; sending is only started
     * once it is non-null.
     */
    public static Drawable            CaptchaImage = null;
    public static ImageView           imgView;
    public static ImageView           CaptchaDialogImage;
    /**
     * Exposes HandlerMess so that other threads can post results back to the UI thread.
     */
    public static Handler             mImagesHandler;
    /**
     * SetMarketDialog does nothing unless this equals 1.
     */
    public static int                 adview = 0;
    /**
     * Seconds elapsed in the ad overlay, counted by Task.
     */
    public static int                 timerAd = 0;
    public static EditText            Number;
    /**
     * Request codes that let onActivityResult tell camera, gallery, contact and file results
     * apart.
     */
    private static final int          TAKE_PICTURE = 87654;
    private static final int          SELECT_PICTURE = 897892341;
    private static final int          REQUEST_CONTACT_NUMBER = 123456789;
    private static final int          GET_FILE = 567412679;
    /**
     * Set to 1 just before another activity is launched, so that the following onResume skips its
     * status request; onResume then resets it to 0.
     */
    public static int                 ResumeOnCam = 0;
    public static int                 send = 0;
    public static File                photo;
    public static String              FilePath;
    /**
     * 0 no file, 1 image, 2 video (3gp), 3 audio, 4 anything else. Set by GetFileExtension, it
     * picks the attachment icon in myAdapter.
     */
    public static int                 FileType =0;
    public static String              FileName;
    public OutSettings     set;
    public static myAdapter mAdapter;
    /**
     * ProviderAds is the persisted ad provider. When message 200 finds NewProviderAds different,
     * it adopts and saves the new value and switches the ads.
     */
    public static int                 ProviderAds =1;
    public static int                 NewProviderAds =1;

    //настройки
    public static final String APP_PREFERENCES = "Settings";
    /**
     * Both are assigned in onCreate; LoadSettings and SaveSettings do nothing while mSettings is
     * null.
     */
    public static SharedPreferences mSettings;
    public static SharedPreferences.Editor mEditor;
    public static final String APP_Text = "APPText";
    public static final String APP_Subj = "APPSubj";
    public static final String APP_Number = "APPNumber";
    public static final String APP_CountGooglePlay = "APPCountGooglePlay";
    public static final String APP_Providers = "APPProviders";
    /**
     * Prefix of the status-grid keys: the row digit and the column digit are appended, so row 2,
     * column 5 is stored under "APPCOOKIE25". Single digits keep each key distinct.
     */
    public static final String APP_COUNTMMS = "APPCOUNTMMS";
    public static final String APP_COOKIE = "APPCOOKIE";
    /**
     * Number of successful sends; CLSend uses it with CountViewMarket to decide when to show the
     * ad overlay.
     */
    public static int          CountSendMMS = 0;
    public static final String APP_viewMarket = "APPviewMarket";
    /**
     * Reset to 0 by SetMarketDialog; CLSend opens the overlay once it exceeds 20 and at least 5
     * messages have been sent.
     */
    public static int          CountViewMarket = 0;

    /**
     * Reserv1 is the URI opened by the Buy button, which ignores clicks when it is shorter than
     * two characters. Reserv3 is the message of CrackDialog type 1.
     */
    public static String Reserv1 = "";
    public static String Reserv2 = "";
    public static String Reserv3 = "";

    /**
     * ad follows the activity lifecycle and the main ad container; ad1 is created for the overlay
     * by SetMarketDialog.
     */
    public AdSupport ad1;
    public AdSupport ad;
    public AdSupport ad2;
    /**
     * A new thread object is created for every request: type 0 with the help page address (status
     * and captcha refresh), type 1 with the send address.
     */
    public ConnectionThread thread;
    
    /**
     * Created on the main thread, so Task can post view updates through it from the timer thread.
     */
    Handler handler = new Handler();
    /**
     * Timer of the current ad overlay; SetMarketDialog cancels any previous one before starting
     * another.
     */
    Timer timer1 = null;

    //////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, or the window feature can no
        // longer be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main);

        // Assigned before any dialog or handler code runs, because those use the static context.
        context = this;
        activ = this;
        timerAd = 0;
        // StatusMMS has to exist before LoadSettings fills it from storage.
        MegPref = new int[30];
        StatusMMS = new String[15][10];

        // Gives every persisted cell a one-space default. LoadSettings then overwrites each cell
        // that has a stored value and leaves the defaults where none exists.
        for (int i=0; i<10; i++)
            for (int j=0; j<7; j++)
                StatusMMS[i][j] = " ";

        ///
        //настройки
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        mEditor = getSharedPreferences(APP_PREFERENCES, MODE_PRIVATE).edit();
        // Must come after mSettings and mEditor are set, otherwise the null check inside skips all
        // loading.
        LoadSettings();

        // An empty stored subject or text is replaced by the default from resources.
        if (Subject.length()<1)
            Subject = getResources().getString(R.string.subject);
        if (Text.length()<1)
            Text = getResources().getString(R.string.textmess);
        ///

        mImagesHandler = HandlerMess;
        //создадим полл
        Number = (EditText) findViewById(R.id.editText1);
        Number.setBackgroundResource(R.drawable.style2);
        Number.setFilters(new InputFilter[] { new PriceInputFilter() });
        // TW parses every edit into TelNumber and saves the settings, so the field and the stored
        // number stay in step.
        Number.addTextChangedListener(TW);

        // A long press on the number also opens the contact picker, the same as the phone book
        // button.
        Number.setOnLongClickListener(CLNumberLong);

        //создадим Story
        mAdapter = new myAdapter(this);
        ListView lv = (ListView) findViewById(R.id.Story);
        lv.setAdapter(mAdapter);
        // CLStory maps the fixed rows 0, 1 and 2 to the subject, file and text editors.
        lv.setOnItemClickListener(CLStory);

        //create capthca
        RefrCaptcha();

        LinearLayout ll = (LinearLayout) findViewById(R.id.PhoneNumber);
        ll.setBackgroundResource(R.drawable.style3);

        LinearLayout cont = (LinearLayout)findViewById(R.id.CapthcaLayuout);
        cont.setOnClickListener(CLCaptcha);

        //отправить
        Button send = (Button) findViewById(R.id.button1);
        send.setBackgroundResource(R.drawable.style1);
        send.setTextColor(Color.WHITE);

        send.setOnClickListener(CLSend);

        //купить
        BuyProgram = (Button) findViewById(R.id.button_buy);
        BuyProgram.setBackgroundResource(R.drawable.style1);
        BuyProgram.setOnClickListener(CLBuy);
        // Buy stays unclickable except while the ad overlay is shown.
        BuyProgram.setClickable(false);

        //button4 phone book
        PhoneBook = (ImageButton) findViewById(R.id.button4);

        PhoneBook.setOnClickListener(CLPhoneBook);
        // Alpha 0 makes the button's background invisible while the button keeps working.
        PhoneBook.getBackground().setAlpha(0);

        //progress dialog
        WaitSend = new ProgressDialog(this);
        WaitSend.setMessage(getResources().getString(R.string.sending));

        RefreshNumber = 0;
        // This setText fires TW, so the loaded number is parsed and saved once more here.
        Number.setText(String.valueOf(TelNumber));

        //первые запросы
        set = new OutSettings();
        // Request setup is left to OutSettings, started on every onCreate.
        set.start();

        Log.d(DEBUG_TAG, "MainAct onCreate() end;");
    }

    /**
     * Redraws the captcha area from the statics: the image or none, a spinner while CaptchaRefresh
     * is 1, and a prompt that is prefixed by the typed captcha once it has three or more
     * characters.
     */
    void RefrCaptcha()
    {
        Log.d(DEBUG_TAG, "MainAct RefrCaptcha()");
        ImageView img = (ImageView) findViewById(R.id.Capthca);
        if (CaptchaImage == null)
            img.setImageDrawable(null);
        else
            img.setImageDrawable(CaptchaImage);

        ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
        if (CaptchaRefresh == 1) {
            pb.setVisibility(View.VISIBLE);
            pb.setIndeterminate(true);
        }
        else
            pb.setVisibility(View.INVISIBLE);

        TextView text = (TextView) findViewById(R.id.CapthcaText);
        // A captcha of one or two characters counts as not entered, so only the prompt is shown.
        if (captcha.length() < 3)
            text.setText(getResources().getString(R.string.Push_to_enter));
        else
            text.setText(captcha + getResources().getString(R.string.Push_to_enter));
        Log.d(DEBUG_TAG, "MainAct RefrCaptcha()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Log.d(DEBUG_TAG, "MainAct onConfigurationChanged()");
    }

    @Override
    public void onPause () {
        if (ad != null) {
            ad.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy () {
        if (ad != null) {
            ad.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop(){
        // Every stop writes the current text, subject, number, counters and status grid.
        SaveSettings(0); //сохранем настройки
        super.onStop();
    } 

    @Override
    public void onResume() {
        super.onResume();
        if (ad != null) {
            ad.resume();
        }

        Log.d(DEBUG_TAG, "MainAct onResume()");
        // Resuming always clears the touch lock and hides the overlay, so returning to the screen
        // ends a running overlay.
        BlockTouch = 0;

        LinearLayout ll = (LinearLayout) findViewById(R.id.ShowAd);
        ll.setVisibility(View.INVISIBLE);
        BuyProgram.setClickable(false);

        // Without a connection, only the alert is shown: no status request is made and ads are
        // neither created nor refreshed.
        boolean isNetwork = isNetworkAvailable();
        if (isNetwork == false) {
            String not_conn = getResources().getString(R.string.not_conn);
            String ok = getResources().getString(R.string.ok);
             //показываем сообщение об отсутствии соединения
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(not_conn)
                    .setPositiveButton(ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
        }

        if (isNetwork) {
            // Skipped when the screen comes back from the camera, a picker, the market or the
            // Status activity.
            if (ResumeOnCam == 0) {
                thread = new ConnectionThread();
                thread.type = 0;
                thread.html = "http://moscow.megafon.ru/help/info/message/";
                thread.start();
            }

            ResumeOnCam = 0;
            
            // The first connected resume creates and loads the ad; later ones only refresh it.
            if (ad == null) {
                ad = new AdSupport(this, R.id.adContainer);
                ad.getAds();
            } else {
                ad.refreshAds();
            }
        }

        Log.d(DEBUG_TAG, "MainAct onResume()");
    }

    //диалог с предложением перейти в Google Play
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d(DEBUG_TAG, "Balls.java: protected Dialog onCreateDialog(int id)");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String PleaseGoToGooglePlay = getResources().getString(R.string.PleaseGoToGooglePlay);
        String GoToGooglePlay = getResources().getString(R.string.GoToGooglePlay);
        String GoToGooglePlayFail = getResources().getString(R.string.GoToGooglePlayFail);

        builder.setMessage(PleaseGoToGooglePlay)
          .setCancelable(false)          
          .setPositiveButton(GoToGooglePlay, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Log.d(DEBUG_TAG, "Balls.java: GlobalVar.CountGoToGooglePlay = 1;");
                CountGoToGooglePlay = 1; //один показ
                SaveSettings(0);
                 dialog.cancel();
                //переходим в Market
                Uri marketUri = Uri.parse("market://details?id=com.lorlavia");
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
                try {
                    startActivity(marketIntent);
                }
                catch (ActivityNotFoundException anf) {
                    Log.e(DEBUG_TAG, "Activity not found");
                    Log.e(DEBUG_TAG, anf.getMessage());
                    AttentionDialog(getResources().getString(R.string.FailGooglePlay), 0, 0);
                }
                // The activity finishes even when no market app could be opened and the warning
                // dialog has just been shown.
                MmsMegActivity.this.finish();
              }
            })
          .setNeutralButton(GoToGooglePlayFail, 
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                Log.d(DEBUG_TAG, "Balls.java: dialog.cancel();");
                CountGoToGooglePlay--;
                if (CountGoToGooglePlay<=-2)
                  CountGoToGooglePlay = 1; //после 2 показов игнорируем
                SaveSettings(0);
                dialog.cancel();
                MmsMegActivity.this.finish();
              }
            });
        return builder.create();
    }

    //по кнопке назад
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Перехватываем нажатие на кнопку "НАЗАД"
        if (keyCode == KeyEvent.KEYCODE_BACK&&BlockTouch==0) {
            Log.d(DEBUG_TAG, "Balls.java: if (keyCode == KeyEvent.KEYCODE_BACK) ");
            // The rating dialog only appears after at least one send has succeeded in this process
            // and while the counter is zero or below; otherwise back simply finishes.
            if ((CountGoToGooglePlay<=0)&&(SmsSendOk > 0))
                showDialog(0);
            else
                finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    //END google play

    public boolean isNetworkAvailable() { 
        // Goes through every network the ConnectivityManager reports and returns true for the
        // first connected one whose type name contains "wifi" or "mobile", case-insensitively. Any
        // other type, or none, gives false.
        Log.d(DEBUG_TAG, "MainAct isNetworkAvailable()");
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE); 
        if (connMgr == null)
            return false;
            
        NetworkInfo[] info = connMgr.getAllNetworkInfo(); 
        if (info == null) return false; 
        
        for (int i = 0; i < info.length; i++) {
            if (info[i].getTypeName().toLowerCase().indexOf("wifi") != -1)
              if (info[i].isConnected()) { 
                Log.d(DEBUG_TAG, "test: wifi conncetion found"); 
                return true; 
            }
            if (info[i].getTypeName().toLowerCase().indexOf("mobile") != -1)
                if (info[i].isConnected()) { 
                    Log.d(DEBUG_TAG, "test: mobile connection found"); 
                    return true; 
            } 
        }
        return false; 
    } 

    //загрузка настроек
    public void LoadSettings () {
        Log.d(DEBUG_TAG, "MainAct LoadSettings()");
        // Each key is read when present; otherwise its default is written and committed while the
        // field keeps its current value. For example, a missing provider key stores 1, and
        // ProviderAds stays at its initial 1.
        if (mSettings != null) {

            //загрузка текста
            if(mSettings.contains(APP_Text)) {
                Text = mSettings.getString(APP_Text, "");
                    } else {
                        mEditor.putString(APP_Text, "");
                        mEditor.commit();
                    }
            //загрузка телефона
            if(mSettings.contains(APP_Number)) {
                TelNumber = mSettings.getLong(APP_Number, 7);
                // SaveSettings(1) stores 0 after a successful send. Here that 0, or a lone 8,
                // becomes 7 again, so the field restarts with the country digit.
                if (TelNumber == 0 || TelNumber == 8)
                    TelNumber = 7L;  
                    } else {
                        mEditor.putLong(APP_Number, 7);
                        mEditor.commit();
                    }
            //загрузка топика
            if(mSettings.contains(APP_Subj)) {
                Subject = mSettings.getString(APP_Subj, "");
                    } else {
                        mEditor.putString(APP_Subj, "");
                        mEditor.commit();
                    }
            //загрузка сколько раз перешли в гугл плей
            if(mSettings.contains(APP_CountGooglePlay)) {
                CountGoToGooglePlay = mSettings.getInt(APP_CountGooglePlay, 0);
                    } else {
                        mEditor.putInt(APP_CountGooglePlay, 0);
                        mEditor.commit();
                    }
            //загрузка провайдера рекламы
            if(mSettings.contains(APP_Providers)) {
                ProviderAds = mSettings.getInt(APP_Providers, 0);
                    } else {
                        mEditor.putInt(APP_Providers, 1);
                        mEditor.commit();
                    }
            //загрузка сколько раз послали смс
            if(mSettings.contains(APP_COUNTMMS)) {
                CountSendMMS = mSettings.getInt(APP_COUNTMMS, 0);
                    } else {
                        mEditor.putInt(APP_COUNTMMS, 0);
                        mEditor.commit();
                    }

             //загрузка таймера обновления гугл плей
            if(mSettings.contains(APP_viewMarket)) {
                CountViewMarket = mSettings.getInt(APP_viewMarket, 0);
                    } else {
                        mEditor.putInt(APP_viewMarket, 0);
                        mEditor.commit();
                    }

            //загрузка статистики
            for (int i=0; i<10; i++)
            for (int j=0; j<7; j++)
            {
                // With both digits below 10, keys run from "APPCOOKIE00" to "APPCOOKIE96", one per
                // cell.
                if(mSettings.contains(APP_COOKIE +String.valueOf(i)+String.valueOf(j))) {
                    StatusMMS[i][j] = mSettings.getString(APP_COOKIE +String.valueOf(i)+String.valueOf(j), "");
                        } else {
                            mEditor.putString(APP_COOKIE +String.valueOf(i)+String.valueOf(j), "");
                            mEditor.commit();
                        }
            }
        }
    }

    //сохранение настроек
    public static void SaveSettings (int Clean) {
        // Clean 1 stores an empty text and subject and the number 0. It leaves the in-memory
        // fields alone and always writes the counters and status grid, with a single commit at the
        // end.
        Log.d(DEBUG_TAG, "MainAct SaveSettings()");
        //сохранение

        if (mSettings != null) {
            if (Clean==1)
            mEditor.putString(APP_Text, "");
            else
            mEditor.putString(APP_Text, Text);

            if (Clean==1)
            mEditor.putString(APP_Subj, "");
            else
            mEditor.putString(APP_Subj, Subject);

            if (Clean==1)
            mEditor.putLong(APP_Number, 0);
            else
            mEditor.putLong(APP_Number, TelNumber);

            mEditor.putInt(APP_CountGooglePlay, CountGoToGooglePlay);
            mEditor.putInt(APP_Providers, ProviderAds);
            mEditor.putInt(APP_COUNTMMS, CountSendMMS);
            mEditor.putInt(APP_viewMarket, CountViewMarket);
            for (int i=0; i<10; i++)
            for (int j=0; j<7; j++)
            {
                mEditor.putString(APP_COOKIE +String.valueOf(i)+String.valueOf(j), StatusMMS[i][j]);
            }
            mEditor.commit();
        }
    }

    //функция определения пути
    @SuppressLint("NewApi")
    private String getPath(Context context, Uri uri) {
        // Asks the content resolver for the DATA column of uri. When that is null for a document
        // URI, it takes the part of the document id after the colon and looks it up by _ID among
        // external images. An unresolved non-null uri returns "", which the callers replace with
        // uri.getPath().
        Log.d(DEBUG_TAG, "MainAct getPath()");
        String[] projection = {MediaStore.Images.Media.DATA};
        String result;
        Cursor cursor;
        if (uri != null) {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor == null) {
                return "";
            } else {
                cursor.moveToFirst();
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
                cursor.close();

                // путь не найден напрямую, ищем по id документа
                if (result == null && DocumentsContract.isDocumentUri(context, uri)) {
                    String wholeID = DocumentsContract.getDocumentId(uri);

                    // Split at colon, use second item in the array
                    String id = (wholeID.indexOf(":") != -1) ? wholeID.split(":")[1] : "1";

                    String[] column = { MediaStore.Images.Media.DATA };

                    // where id is equal to
                    String sel = MediaStore.Images.Media._ID + "=?";

                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, sel, new String[]{ id }, null);

                    int columnIndex = cursor.getColumnIndex(column[0]);

                    if (cursor.moveToFirst()) {
                        result = cursor.getString(columnIndex);
                    }

                    cursor.close();
                }
            }
        } else {
            result = null;
        }

        // an address whose path is not found goes back as "", and the caller takes the address's own path
        if (result == null && uri != null)
            return "";
        // Reached only when uri was null: the path of the first row of external images is
        // returned, or null when there are none.
        if (result == null) {
            String[] projection2 = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
            Cursor imagecursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection2, null, null, null);
            if (imagecursor != null && imagecursor.moveToFirst()) {
               result = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.DATA));
            }
            if (imagecursor != null)
               imagecursor.close();
        }
        return result;
    }

    //получить размер файла
    long GetSize(String path) {
        // For a missing file File.length is 0, so ResizeImg then takes the small-file branch and
        // decodes directly.
        Log.d(DEBUG_TAG, "MainAct GetSize()");
        File data = new File(path);
        return data.length();
    }

    //определение формета файла
    void GetFileExtension(String path)
    {
        Log.d(DEBUG_TAG, "MainAct GetFileExtension()");
        // Takes the text after the last dot, or the whole path when there is no dot. FileName is
        // the text after the last slash.
        String[] res = path.split("\\.");
        String FileEx = res[res.length-1];

        String[] res2 = path.split("\\/");
        FileName = res2[res2.length-1];

        // These are substring tests, so "midi" also counts as audio and "jpeg" as an image. The
        // first matching group wins, and anything unmatched becomes 4.
        if ( FileEx.toLowerCase().indexOf("jpg") != -1 ||
             FileEx.toLowerCase().indexOf("jpeg") != -1||
             FileEx.toLowerCase().indexOf("gif") != -1 ||
             FileEx.toLowerCase().indexOf("png") != -1 )
        {
            FileType = 1;
        }
        else
        if ( FileEx.toLowerCase().indexOf("3gp") != -1)
        {
            FileType = 2;
        }
        else
        if ( FileEx.toLowerCase().indexOf("mp3") != -1||
             FileEx.toLowerCase().indexOf("mid") != -1||
             FileEx.toLowerCase().indexOf("mmf") != -1||
             FileEx.toLowerCase().indexOf("amr") != -1||
             FileEx.toLowerCase().indexOf("wav") != -1)
        {
            FileType = 3;
        }
        else
            FileType = 4;
    }

    //создание маленькой пиктограммы
    void GetIcon(Bitmap bm) {
        // Scales so that the longer side matches the same screen dimension, then shrinks again if
        // the width would pass the screen width. On a 720×1280 screen, a 900 by 1000 (w×h) bitmap
        // first gets 1280/1000 = 1.28, giving width 1152. That exceeds 720, so the ratio becomes
        // 1.28×720/1152 = 0.8, for a 720×800 preview. Small images are scaled up.
        Log.d(DEBUG_TAG, "MainAct GetIcon()");
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int height = bm.getHeight();
        int width = bm.getWidth();
        float ratio;
        if (height>width)
            ratio = ((float)metrics.heightPixels)/height;
        else
            ratio = ((float)metrics.widthPixels)/width;

        float newWidth = ratio*width;
        if (newWidth > metrics.widthPixels) {
            ratio = ratio*(metrics.widthPixels/newWidth);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        CamBitmapIcon = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true); //Возвращаем новое изображение
    }

    void RotateImg(int Deg)
    {
        // Rotates CamBitmap by Deg degrees with no scaling, then re-encodes it through ResizeImg2
        // at quality 100, so MainData matches the rotated picture.
        Log.d(DEBUG_TAG, "MainAct RotateImg()");
        try{
        if (CamBitmap == null)
          return;

        int height = CamBitmap.getHeight();
        int width  = CamBitmap.getWidth();
        float ratio = 1;

        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);
        matrix.postRotate(Deg);
        CamBitmap = Bitmap.createBitmap(CamBitmap, 0, 0, width, height, matrix, true); //Возвращаем новое изображение

        ResizeImg2(100);

        }
        catch(Exception ex){

        Log.e("RotateImg", ex.toString());
        }
    }

    /**
     * Files over 80000 bytes on disk are first measured with inJustDecodeBounds, then decoded
     * subsampled, then shrunk by ResizeImg2. Smaller files are decoded whole and re-encoded at
     * quality 100 to check their JPEG size. Any exception is logged and leaves no attachment.
     */
    void ResizeImg(int Resume)
    {
        Log.d(DEBUG_TAG, "MainAct ResizeImg()");
        try {
        if (GetSize(FilePath) > 80000) {
            InputStream in = new FileInputStream(FilePath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true; //только размер изображения
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            in = null;

            int scale = 1;

            // Sample size comes from the shorter side. A 4000×3000 landscape photo gets
            // round(3000/1024) = 3; a portrait photo 2000 wide gets round(2000/1280) = 2.
            if (options.outWidth > options.outHeight)
                scale = Math.round(options.outHeight/1024f);
                else
                scale = Math.round(options.outWidth/1280f);

            BitmapFactory.Options options1 = new BitmapFactory.Options();
            options1.inSampleSize = scale;

            in = new FileInputStream(FilePath);
            CamBitmap = BitmapFactory.decodeStream(in, null, options1);
            in.close();
            in = null;

            ResizeImg2(70);
            }
            else
            {
                CamBitmap = BitmapFactory.decodeFile(FilePath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                CamBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                int size = bos.size();
                bos.flush();
                bos.close();
                if (size>80000)
                    ResizeImg2(70);
                else
                { 
                    // The bytes of the quality-100 JPEG become the attachment, while CamBitmap
                    // stays the bitmap decoded from the file.
                    MainData = bos.toByteArray();
                }
            }
        }
        catch(Exception ex){
        Log.e("ResizeImg", ex.toString());
        MainData = null;
        CamBitmapIcon = null;
        }
    }

    /**
     * Encodes CamBitmap as JPEG at this quality. A result under 80000 bytes becomes MainData at once.
     * Otherwise up to 10 passes scale the longer side to 1280, 1180, ... 380 pixels, re-encoding
     * at quality 70 each time, and stop at the first result under 80000. If all ten passes stay
     * too large, MainData keeps its previous value.
     */
    void ResizeImg2(int quality) throws IOException
    {
        // When the first encode is small enough, CamBitmap is replaced by its decoded JPEG, so the
        // preview and later rotations show exactly the bytes that are sent.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        CamBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        int size = bos.size();
        bos.flush();
        bos.close();
        if (size>=80000)
        {
            for (int i=0; i<10; i++)
            {
                int height = CamBitmap.getHeight();
                int width  = CamBitmap.getWidth();
                float ratio;
                // Each pass works on the previous pass's output. A 3000×2000 bitmap becomes
                // 1280×853 at i = 0; if that is still too large, i = 1 scales 1280 down to 1180,
                // and so on down to 380.
                if (height>width)
                    ratio =  (1280f-(i*100))/height;
                else
                    ratio =  (1280f-(i*100))/width;

                Matrix matrix = new Matrix();
                matrix.postScale(ratio, ratio);
                CamBitmap = Bitmap.createBitmap(CamBitmap, 0, 0, width, height, matrix, true); //Возвращаем новое изображение
                bos = new ByteArrayOutputStream();
                CamBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos);
                size = bos.size();
                // Decoding the compressed bytes back means the next pass starts from the
                // re-encoded image, not from the larger source.
                CamBitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length);
                bos.flush();
                bos.close();
                if (size<80000) {
                    MainData = bos.toByteArray();
                    break;
                }
            }
        }
        else
        {
            CamBitmap = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.toByteArray().length);
            MainData = bos.toByteArray();
        }
    }

    //обработчик результатов вызова активити c помощью startActivityForResult
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(DEBUG_TAG, "MainAct onActivityResult()");
        // a result without an address (a camera that saves no file, say) changes nothing
        if (data == null || data.getData() == null) return;

        //обработка полученного телефона книги
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CONTACT_NUMBER)) {
            Log.d(DEBUG_TAG, "MainAct onActivityResult REQUEST_CONTACT_NUMBER");
            Uri contactData = data.getData();
            //получить курсор из сервиса контактов
            Cursor c = managedQuery(contactData, null, null, null, null);

            //если что-то нашлось
            if (c.moveToFirst()) {
                //выделить нужные данные
                int index = c.getColumnIndex("data1");
                String number = c.getString(index);
                number = number.replace("+", "");
                byte[] d = number.getBytes();
                if (d.length > 0 && d[0] == '8')
                    number = "7" + number.substring(1);
                try {
                    RefreshNumber = 0;
                    // Any character other than a digit, such as a space or a bracket, makes
                    // parseLong fail. TelNumber then falls back to 7 while the field still shows
                    // the cleaned string.
                    TelNumber = Long.parseLong(number);
                    // setText also triggers TW, which parses and saves the number again.
                    Number.setText(number);
                    //сохранем настройки
                    SaveSettings(0);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    TelNumber = 7L;
                    Number.setText(number);
                }
            }
        }
        else
        //обработка полученного интента с камеры
        if ((resultCode == RESULT_OK) && (requestCode == TAKE_PICTURE)) {
            Log.d(DEBUG_TAG, "MainAct onActivityResult TAKE_PICTURE");

            // The picker may return a content URI with no file path; the URI's own path is then
            // used as the file path.
            FilePath = getPath(context, data.getData());
            if (FilePath.length()<1)
                FilePath = data.getData().getPath();

            // The image is recompressed before the extension sets FileType, and RefrList is called
            // last so the list row sees both the preview and the type.
            ResizeImg(0);
            if (CamBitmap != null)
              GetIcon(CamBitmap);
            GetFileExtension(FilePath);
            RefrList();
        }
        else
        //получение файла
        if ((resultCode == RESULT_OK) && (requestCode == GET_FILE)) {
            Log.d(DEBUG_TAG, "MainAct onActivityResult GET_FILE");

            FilePath = getPath(context, data.getData());
            if (FilePath.length()<1)
                FilePath = data.getData().getPath();

            GetFileExtension(FilePath);
            // Images are decoded and resized here; other types are sent as the file's own bytes.
            if (FileType == 1) {
                ResizeImg(0);
                if (CamBitmap != null)
                  GetIcon(CamBitmap);
            }
            else
            try {
                InputStream in = new FileInputStream(FilePath);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                // Copies the whole file in 8 KB chunks until read returns no more bytes; MainData
                // holds the file exactly as stored.
                for (int n; (n = in.read(buf)) > 0; )
                    bos.write(buf, 0, n);
                in.close();
                MainData = bos.toByteArray();
            } catch (IOException ex) {
                Log.e("GetFile", ex.toString());
                MainData = null;
            }
            RefrList();
        }
        else
        //обработка полученного файла из галереи
        if ((resultCode == RESULT_OK) && (requestCode == SELECT_PICTURE)) {
            Log.d(DEBUG_TAG, "MainAct onActivityResult SELECT_PICTURE");

            FilePath = getPath(context, data.getData());
            if (FilePath.length()<1)
                FilePath = data.getData().getPath();

            // The gallery result takes the same decode, preview, type and redraw steps as the
            // camera result.
            ResizeImg(1);
            if (CamBitmap != null)
              GetIcon(CamBitmap);
            GetFileExtension(FilePath);
            RefrList();
        }
    }

    //для создания пункта меню "проверить состояние"
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(DEBUG_TAG, "MainAct onCreateOptionsMenu");
        // Returning false keeps the options menu from opening during the ad overlay.
        if (BlockTouch!=0)
            return false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.icon_menu, menu);
        return true;
    }

    //обработчик нажатия на кнопку "проверить состояние"
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(DEBUG_TAG, "MainAct onOptionsItemSelected");
        if (BlockTouch!=0)
            return true;
        switch (item.getItemId()) {
            case R.id.status: {
                Intent intent = new Intent();
                intent.setClass(MmsMegActivity.this, Status.class);
                // запускаем вторую активность
                ResumeOnCam = 1;
                startActivity(intent);
                return true;
            }
            default:
            return super.onOptionsItemSelected(item);
        }
    }

    //долгое нажатие
    OnLongClickListener CLNumberLong = new View.OnLongClickListener()  {
    // Returns false in every case, so the long press is not consumed.
    public boolean onLongClick(View v) {
        if (BlockTouch!=0)
            return false;

        ResumeOnCam = 1;

        // Picks directly from phone entries, so the result row carries the number in "data1", as
        // onActivityResult expects.
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        try {
        startActivityForResult(contactPickerIntent, REQUEST_CONTACT_NUMBER);
        } catch (ActivityNotFoundException nf) {
            //контакты не найдены
            Log.e(DEBUG_TAG, "Activity not found");
            Log.e(DEBUG_TAG, nf.getMessage());
            AttentionDialog(getResources().getString(R.string.FailContacts), 0, 0);
        }
        return false;
        }
    };

    OnClickListener CLCaptcha = new OnClickListener() {
     public void onClick(View v) {
         if (BlockTouch!=0)
             return;

         // The dialog stores its image and progress views in the statics, so later captcha loads
         // can update it.
         SetCaptchaDialog();
         }
     };

    OnClickListener CLRotateLeft = new OnClickListener() {
    public void onClick(View v) {
        // The rotate handlers do not check BlockTouch. They rotate, rebuild the preview and redraw
        // the attachment row.
        RotateImg(-90);
        if (CamBitmap != null)
          GetIcon(CamBitmap);
          RefrList();
        }
    };

    OnClickListener CLRotateRight = new OnClickListener() {
    public void onClick(View v) {
        RotateImg(90);
        if (CamBitmap != null)
          GetIcon(CamBitmap);
        RefrList();
        }
    };


    //короткое нажатие
    OnClickListener CLPhoneBook = new OnClickListener() {
    public void onClick(View v) {
        if (BlockTouch!=0)
            return;
        ResumeOnCam = 1;

        //вызов телефонной книги
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
        // The type-based picker also reports under REQUEST_CONTACT_NUMBER, so both ways of
        // choosing a contact share one result path.
        contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        try {
         startActivityForResult(contactPickerIntent, REQUEST_CONTACT_NUMBER);
        } catch (ActivityNotFoundException nf) {
          //контакты не найдены
            Log.e(DEBUG_TAG, "Activity not found");
            Log.e(DEBUG_TAG, nf.getMessage());
            AttentionDialog (getResources().getString(R.string.FailContacts), 0, 0);
        }
    }
    };

    //короткое нажатие на картинку
    OnClickListener CLPicture = new OnClickListener() {
    public void onClick(View v) {
      if (BlockTouch!=0)
          return;
        //что делать по нажатию на картинку?ничего
      }
    };

    //короткое нажатие обновить капчу
    OnClickListener CLRefreshCaptcha = new OnClickListener() {
    // Hides imgView, shows the dialog's spinner, clears cookies and restarts the type 0 request.
    // Message 113 later puts the new image into the dialog and hides the spinner again.
    public void onClick(View v) {
        Log.d(DEBUG_TAG, "MainAct CLRefreshCaptcha()");
        if (BlockTouch!=0)
        return;

        //удаляем картинку
        if (imgView != null)
        imgView.setVisibility(View.INVISIBLE);

        RefreshNumber = 1;
        if ((PBD != null))
            PBD.setVisibility(View.VISIBLE);
        //ищем первую ссылку
        cookies = "";
        thread = new ConnectionThread();
        thread.type = 0;
        thread.html = "http://moscow.megafon.ru/help/info/message/";
        thread.start();
        }
    };

    //короткое нажатие на отравия
    OnClickListener CLSend = new OnClickListener() {
    public void onClick(View v) {
        Log.d(DEBUG_TAG, "MainAct CLSend");
        if (BlockTouch!=0)
          return;

        //проверка на Google Play
        {
          // More than 20 and at least 5 sends opens the overlay instead of sending.
          // SetMarketDialog returns at once when adview is not 1, and the send is then skipped all
          // the same.
          if ((CountViewMarket>20)&&(CountSendMMS>=5))
          {
              SetMarketDialog();
              return;
          }
        }
        //проверка файла
        if (MainData == null)
          AttentionDialog(getResources().getString(R.string.FailFile), 0, 0);
        // Both warnings can appear together. Sending also needs CaptchaImage to be loaded, which has
        // no warning of its own.
        if (captcha.length()<=2)
          AttentionDialog(getResources().getString(R.string.FailCaptch), 0, 0);

        // All three conditions are needed to send.
        if ((CaptchaImage != null)&&(MainData!=null)&&(captcha.length()>2)){ 
          // The progress dialog is hidden again by message 109, 110 or 111.
          WaitSend.show();
          thread = new ConnectionThread();
          thread.type = 1;
          thread.html = "https://sendmms.megafon.ru/action.phtml";
          thread.start();
        }
        }
    };

    //купить
    OnClickListener CLBuy = new OnClickListener() {
    public void onClick(View v) {
        // No BlockTouch check here, because Buy is only made clickable while the overlay blocks
        // the rest of the screen.
        if (Reserv1.length()<2)
            return;
        Log.d(DEBUG_TAG, "MainAct CLBuy");
        //переходим в Market
        Uri marketUri = Uri.parse(Reserv1);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        ResumeOnCam = 1;
        try {
          startActivity(marketIntent);
        } catch (ActivityNotFoundException nf) {
          //гугл плей не ставится
            Log.e(DEBUG_TAG, "Activity not found");
            Log.e(DEBUG_TAG, nf.getMessage());
            AttentionDialog (getResources().getString(R.string.FailGooglePlay), 0, 0);
        }
        }
    };

    //короткое нажатие на делалет
    OnItemClickListener CLStory = new OnItemClickListener() {
        public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Log.d(DEBUG_TAG, "MainAct CLStory");
        if (BlockTouch!=0)
            return;
            // Positions follow myAdapter's fixed rows. Any other position does nothing.
            switch (position) {
                case 0: SetEnterText(1); //настройка темы
                break;
                case 1: SetChoice(); //выбор файла
                break;
                case 2: SetEnterText(0); //настройка текста
                break;
            }
        }
    };

    TextWatcher TW = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
        }
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {
        Log.d(DEBUG_TAG, "MainAct onTextChanged()");
        //получить номер
        TelNumber = Long.parseLong(s.toString()); //проверка на число
        // For "79161234567", the code is characters 1 to 3, that is 916, and with 9 or more
        // characters the rest, 1234567, becomes TelNumberNum.
        if (s.toString().length()>=4)
            TelNumberCod = Integer.parseInt(s.toString().substring(1, 4));
        if (s.toString().length()>=9)
            TelNumberNum = Integer.parseInt(s.toString().substring(4, s.toString().length()));

        // Saves on every accepted keystroke, including the setText calls made by this class.
        SaveSettings(0);

        } catch (NumberFormatException e) {
            e.printStackTrace();
            TelNumber = 7L;
            }
        }
    };

    //связь с потоком
    Handler HandlerMess = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        Log.d(DEBUG_TAG, String.format("MainAct Handler  %d", msg.what));
        switch (msg.what) {
        case 200: {
			// Both checks can pass, which opens two dialogs at once. Either one finishes the
			// activity when accepted.
			if (Reserv3.length()>2)
			  CrackDialog(1);
            if (CrackMessage.length()>2)
              CrackDialog(0);

            if (AppVersion < NewVersion)
              UpdateDialog();

            // A new provider is stored before the ads are rebuilt, so the change survives a
            // restart.
            if (ProviderAds!=NewProviderAds) {
                ProviderAds = NewProviderAds;
                SaveSettings(0);
                if (ad == null) {
                    ad = new AdSupport(activ, R.id.adContainer);
                    ad.getAds();
                } else {
                    ad.ChangeProvider();
                }
			}

        break;
        }
        case 301: { //скрыть рекламу
            LinearLayout ll = (LinearLayout) findViewById(R.id.ShowAd);
            ll.setVisibility(View.INVISIBLE);
        break;
        }
        case 110: //Ошибка отправки ММС
        case 109: { //ММС отправлено
            // Only success clears the attachment and saves a cleaned state. MoveListS must run
            // before cookies is cleared, because it copies cookies into row 0 of the history.
            if (msg.what == 109) {
                SmsSendOk++;
                CountSendMMS++;
            //чистим
                FilePath = null;
				CamBitmap = null;
                MainData = null;
                MoveListS(); //сдвинуть список
                FileType=0;

            //сохранем настройки
                SaveSettings(1);

                // With type 1, ErrorMessage becomes the title of the success dialog, which offers
                // a status check.
                AttentionDialog (ErrorMessage, 1, 0);
                // The in-memory text returns to the default; the stored copy was already emptied
                // by SaveSettings(1).
                Text = getResources().getString(R.string.textmess);
            }
          // Success and failure both hide the progress dialog, redraw the screen and start a fresh
          // status request with no cookies.
          WaitSend.hide();

          RefrList();

          //запрос для проверки статуса
          cookies = "";
          thread = new ConnectionThread();
          thread.type = 0;
          thread.html = "http://moscow.megafon.ru/help/info/message/";
          thread.start();

          if (msg.what == 110) {
                // Each failure undoes one success count, so SmsSendOk can drop below zero.
                SmsSendOk--;
                AttentionDialog (ErrorMessage, 0, 0);
          }

         break;
        }
        case 111: {
          // Unlike 109 and 110, this restarts the status request without clearing cookies or
          // redrawing.
          WaitSend.hide();

          //запрос для проверки статуса
          thread = new ConnectionThread();
          thread.type = 0;
          thread.html = "http://moscow.megafon.ru/help/info/message/";
          thread.start();
        break;
        }
        case 101: //обновить список
        {
            RefrList();
        break;
        }
        case 113: //загрузка картинки с кап
        // Message 113 is ignored while no captcha image has been loaded.
        if (CaptchaImage != null){
            RefrList();
            if (CaptchaDialogImage != null)
               CaptchaDialogImage.setImageDrawable(CaptchaImage);
            if (PBD != null)
            PBD.setVisibility(View.INVISIBLE);
            }
        break;
        }
    super.handleMessage(msg);
    }
    };

    /**
     * Runs on the Timer thread. All view work is posted through handler, which was created on the
     * main thread, so views are only touched on the UI thread. Ticks come once a second, and the
     * task unlocks the screen and cancels its timer, thread and all, on tick 31 (timerAd > 30).
     */
    class Task extends TimerTask {
        public void run() {
        handler.post(new Runnable() {
        public void run() {
            // The counter is changed on the main thread, the same thread that SetMarketDialog
            // resets it on.
            timerAd++;

                if (timerAd>30)
                {
                  Log.d(DEBUG_TAG, "MainAct TimerTask end");
                  timerAd = 0;
                  TextView pw = (TextView) findViewById(R.id.please_wait);
                  if (pw != null)
                  pw.setText(String.format("Реклама 30 сек."));
                  LinearLayout ll = (LinearLayout) findViewById(R.id.ShowAd);
                  ll.setVisibility(View.INVISIBLE);
                  BlockTouch = 0;
                  Number.setEnabled(true);
                  PhoneBook.setClickable(true);
                  BuyProgram.setClickable(false);
                  // Cancelling ends the timer thread, so no further ticks arrive until
                  // SetMarketDialog schedules a new timer.
                  timer1.cancel();
                }
                else
                {
                  TextView pw = (TextView) findViewById(R.id.please_wait);
                  if (pw != null)
                  pw.setText(String.format("Реклама %d сек.", (30-timerAd)));
                }
            }
        });
        }
    };

    /**
     * Fixed three rows: 0 subject, 1 attachment, 2 text. The positions must stay in step with
     * CLStory.
     */
    public class myAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;

    public  myAdapter(Context context) {
        // Получим LayoutInflater из контекста
        mLayoutInflater = LayoutInflater.from(context);
    }

    public  long getItemId(int position) {
        // id равен позиции
        return position;
    }

    public  String getString(int position) {
        return "!!!";
    }

    public  Object getItem(int position) {
        // элемент равен позиции
        return position;
    }

    public  int getCount() {
        // размер списка задаем
        return 3;
    }

    /**
     * A fresh row is inflated on each call and convertView is ignored, so every redraw reads the
     * current static Subject, FileType, CamBitmapIcon and Text.
     */
    public  View getView(int position, View convertView, ViewGroup parent) {
        // Получим View из файла разметки для каждой строки
        switch (position) {
        case 0:
            convertView = mLayoutInflater.inflate(R.layout.title, null); //Тема

            TextView subj = (TextView) convertView.findViewById(R.id.Title);
            subj.setText(Subject);
            break;
        case 1:
            convertView = mLayoutInflater.inflate(R.layout.content, null); //Сообщение

            ImageView img = (ImageView) convertView.findViewById(R.id.Image);
            // A FileType outside 0 to 4 leaves the layout's own image.
            switch (FileType)
            {
              case 0:
              img.setImageResource(R.drawable.pic);
            break;
              case 1:
                img.setImageBitmap(CamBitmapIcon);
            break;
              case 2:
                img.setImageResource(R.drawable.video);
            break;
              case 3:
                img.setImageResource(R.drawable.music);
            break;
              case 4:
                img.setImageResource(R.drawable.unknown_file);
            break;
            }

            //кнопочки
            if (FileType == 1)
            {
              FrameLayout fl = (FrameLayout) convertView.findViewById(R.id.mms_buttonR);
              fl.setVisibility(View.VISIBLE);

              img = (ImageView) convertView.findViewById(R.id.mms_left);
              img.setOnClickListener(CLRotateLeft);
              img = (ImageView) convertView.findViewById(R.id.mms_right);
              img.setOnClickListener(CLRotateRight);
             }
             else
             if (FileType > 1)
             {
                TextView f = (TextView) convertView.findViewById(R.id.mms_filename);
                f.setVisibility(View.VISIBLE);
                f.setText(FileName);

                FrameLayout fl = (FrameLayout) convertView.findViewById(R.id.mms_buttonR);
                fl.setVisibility(View.INVISIBLE);
                LinearLayout l = (LinearLayout)convertView.findViewById(R.id.main_layout);
                l.removeView(fl);
             }
             else
             {
                TextView f = (TextView) convertView.findViewById(R.id.mms_filename);
                f.setVisibility(View.INVISIBLE);
                f.setText("");

                FrameLayout fl = (FrameLayout) convertView.findViewById(R.id.mms_buttonR);
                fl.setVisibility(View.INVISIBLE);
                LinearLayout l = (LinearLayout)convertView.findViewById(R.id.main_layout);
                l.removeView(fl);
             }


            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.mms_lim);
            // The title and limits panel appears only when no file is attached.
            if (FileType!=0)
              {
              ((TextView) convertView.findViewById(R.id.mms_text_title)).setText("");
              ((TextView) convertView.findViewById(R.id.mms_text_limits)).setText("");
               ll.setVisibility(View.INVISIBLE);
              }
            else //файл не выбран, показываем ограничения
              { ll.setVisibility(View.VISIBLE);
                ((TextView) convertView.findViewById(R.id.mms_text_title)).setText(getResources().getString(R.string.mms_title));
                ((TextView) convertView.findViewById(R.id.mms_text_limits)).setText(getResources().getString(R.string.mms_limits));
              }
            break;
        case 2:
            convertView = mLayoutInflater.inflate(R.layout.text,null); //Текст
            TextView txt = (TextView) convertView.findViewById(R.id.Text);
            txt.setText(Text);
            break;
        }
    return convertView;
  }
};

  /**
   * Shifts history rows 0 to 8 into rows 1 to 9, dropping the old row 9, then starts row 0 with
   * the current cookies and the status "Refresh" and blanks columns 2 to 7.
   */
  void MoveListS() {
     Log.d(DEBUG_TAG, "MainAct MoveListS");
    //сдвинем список вниз
    for (int i = 9; i>0; i--)
        for (int j=0; j<10; j++)
          StatusMMS[i][j] = StatusMMS[i - 1][j];
    StatusMMS[0][0] = cookies;
    StatusMMS[0][1] = "Refresh";
    StatusMMS[0][2] = "";
    StatusMMS[0][3] = "";
    StatusMMS[0][4] = "";
    StatusMMS[0][5] = "";
    StatusMMS[0][6] = "";
    StatusMMS[0][7] = "";

    // Cleared so that the next status request starts without cookies.
    cookies = "";
  }

  void RefrList() {
   Log.d(DEBUG_TAG, "MainAct RefrList");
   // Redraws the three list rows and then the captcha area, which together make up the screen's
   // variable content.
   mAdapter.notifyDataSetChanged();

   RefrCaptcha();
  }

  /**
   * Icons 0 shows a warning with OK, and finishOnOk == 1 makes OK finish the activity. Icons 1 uses
   * message as the title and offers a status check or close. Any other value shows only the title.
   */
  public void AttentionDialog (String message, int Icons, final int finishOnOk){
      Log.d(DEBUG_TAG, "MainAct AttentionDialog");
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      // Set first so that an Icons value with no case below still has a title.
      builder.setTitle(getResources().getString(R.string.attention));

        switch (Icons) {
          case 0:
            builder.setTitle(getResources().getString(R.string.attention));
            builder.setMessage(message);
            builder.setIcon(R.drawable.attention);
            builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {
                  if (finishOnOk==1)
                    MmsMegActivity.this.finish();
                  return;
               }
            });
          break;
          case 1:
            builder.setTitle(message);
            builder.setIcon(R.drawable.success);
            builder.setPositiveButton(getResources().getString(R.string.check_status), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int which) {

                   Intent intent = new Intent();
                   intent.setClass(MmsMegActivity.this, Status.class);
                   // запускаем вторую активность
                   ResumeOnCam = 1;
                   startActivity(intent);

                       return;
                   }
               });
               builder.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       return;
                   }
               });
            break;
        }
        builder.show();
        return;
   }

   /**
    * Offers to open LinkApp. Before leaving, it saves the settings and sets ResumeOnCam so the
    * return skips the status request. "Later" and cancel do nothing.
    */
   public void UpdateDialog () {
     Log.d(DEBUG_TAG, "MainAct UpdateDialog");
     AlertDialog.Builder builder = new AlertDialog.Builder(context);
     builder.setTitle(getResources().getString(R.string.update_now));
     builder.setMessage(UpdateMessage);
     builder.setPositiveButton(getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int which) {
           ResumeOnCam = 1;
           //сохранем настройки
           SaveSettings(0);
           //переходим в Market
           Uri marketUri = Uri.parse(LinkApp);
           Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
           try {
               startActivity(marketIntent);
           }
           catch (ActivityNotFoundException anf) {
                //гугл плей не ставится
                Log.e(DEBUG_TAG, "Activity not found");
                Log.e(DEBUG_TAG, anf.getMessage());
                AttentionDialog (getResources().getString(R.string.FailGooglePlay), 0, 0);
           }

       }
       });
      builder.setNegativeButton(getResources().getString(R.string.later), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
           return;
           }
        });
      builder.setOnCancelListener(new OnCancelListener () {
      public void onCancel (DialogInterface arg0) {
            return;
          }
        });
      builder.show();
    return;
  }

   /**
    * Type 0 shows CrackMessage and opens LinkApp on OK; if that fails, the warning dialog closes
    * the activity on OK. Type 1 shows Reserv3 and finishes on OK. setCancelable(false) keeps back
    * from dismissing it.
    */
   public void CrackDialog (final int type) {
     Log.d(DEBUG_TAG, "MainAct CrackDialog");
     AlertDialog.Builder builder = new AlertDialog.Builder(context);
     if (type == 0)
     builder.setTitle(getResources().getString(R.string.update_now));
     else
     builder.setTitle(getResources().getString(R.string.attention));
     if (type == 0)
     builder.setMessage(CrackMessage);
     else
     builder.setMessage(Reserv3);
     builder.setCancelable(false);

     builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
     public void onClick(DialogInterface dialog, int which) {
         if (type == 0)
         {
           ResumeOnCam = 1;
           //сохранем настройки
           SaveSettings(0);
           //переходим в Market
           Uri marketUri = Uri.parse(LinkApp);
           Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
           try {
               startActivity(marketIntent);
           }
           catch (ActivityNotFoundException anf) {
                //гугл плей не ставится
                Log.e(DEBUG_TAG, "Activity not found");
                Log.e(DEBUG_TAG, anf.getMessage());
                AttentionDialog (getResources().getString(R.string.FailGooglePlay), 0, 1);
           }
          }
          else
          {
            MmsMegActivity.this.finish();
          }
       }
       });

      builder.setOnCancelListener(new OnCancelListener () {
      public void onCancel (DialogInterface arg0) {
            MmsMegActivity.this.finish();
          }
        });
    builder.show();
    return;
  }

  /**
   * win 1 edits the subject and win 0 the text. The dialog only shows the part the user can
   * change, and OK stores the trimmed input, saves and redraws. Empty input keeps the old value.
   */
  public void SetEnterText (final int win) {
      Log.d(DEBUG_TAG, "MainAct SetEnterText");
      AlertDialog.Builder b = new AlertDialog.Builder(context);
      LayoutInflater inflater = (LayoutInflater) MmsMegActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialoglayout = inflater.inflate(R.layout.dialog2, (ViewGroup) findViewById(R.id.Dialog2));

      //window 1 subj
      final EditText input = (EditText) dialoglayout.findViewById(R.id.editText);

      if (win==1)
      {
            String Temp = Subject;
            // The subject is shown only up to the subject_del marker.
            int en = Temp.indexOf(getResources().getString(R.string.subject_del));
            if (en != -1)
              Temp = Temp.substring(0, en);
            input.setText(Temp);
            b.setTitle(getResources().getString(R.string.subject_title)); 
      }
      //window 0 textmess
      else
      {
            String Temp = Text;
            // Removes every subject_del marker from the text; a text that still contains
            // textmess_del is the default, and the field starts empty.
            Temp = Temp.replaceAll(getResources().getString(R.string.subject_del), "");
            //проверим что текст не стандартный
            int en = Temp.indexOf(getResources().getString(R.string.textmess_del));
            if (en != -1)
              Temp = "";
            input.setText(Temp);
            b.setTitle(getResources().getString(R.string.textmess_title));
      }

      input.setSelection(input.length());

      b.setView(dialoglayout);
      b.setPositiveButton(getResources().getString(R.string.ok),
      new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      String value = input.getText().toString().trim();
      if (value.length() > 0) {
        if (win==0)
          Text = value;
        else
          Subject = value; 
        //сохранем настройки
        SaveSettings(0);
        RefrList();
        }
        }
      });
      b.setNegativeButton(getResources().getString(R.string.close), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
           return;
          }
        });
      b.setOnCancelListener(new OnCancelListener () {
      public void onCancel (DialogInterface arg0) {
         return;
      }
    });
    b.show();
    return;
}

/**
 * CaptchaDialogImage and PBD are kept static so handler message 113 can show a newly loaded
 * captcha in this open dialog. PBD is cleared only on cancel.
 */
public void SetCaptchaDialog () {

      Log.d(DEBUG_TAG, "MainAct SetCaptchaDialog");

      AlertDialog.Builder b = new AlertDialog.Builder(context);
      LayoutInflater inflater = (LayoutInflater) MmsMegActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialoglayout = inflater.inflate(R.layout.dialog, (ViewGroup) findViewById(R.id.Dialog));

      CaptchaDialogImage = (ImageView) dialoglayout.findViewById(R.id.ImageD);

      if (CaptchaImage != null)
      CaptchaDialogImage.setImageDrawable(CaptchaImage);

      final EditText input = (EditText) dialoglayout.findViewById(R.id.editTextD);

      // The progress bar starts hidden and is shown only by CLRefreshCaptcha.
      PBD = (ProgressBar) dialoglayout.findViewById(R.id.progressBarD);
      PBD.setVisibility(View.INVISIBLE);

      ImageButton IB = (ImageButton) dialoglayout.findViewById(R.id.buttonD);
      IB.setOnClickListener (CLRefreshCaptcha);

      b.setView(dialoglayout);

      b.setPositiveButton(getResources().getString(R.string.ok),
      new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
      String value = input.getText().toString().trim();
      if (value.length() > 0) {
        captcha = value; //введенный текст
        // Spaces become '+', so "ab c" is stored as "ab+c". Empty input keeps the previous
        // captcha.
        captcha =captcha.replace(" ", "+");
        RefrList();
        }
        }
      });

      b.setOnCancelListener(new OnCancelListener () {
          public void onCancel (DialogInterface arg0) {
            // Cleared only on cancel; after OK, PBD still points to the closed dialog's progress
            // bar.
            PBD = null;
          }
       });

      b.show();
      return;
    }

  /**
   * Shows three tiles (camera, gallery, any file). Each sets ResumeOnCam, launches its picker, and
   * closes the dialog whether or not the launch worked.
   */
  public void SetChoice(){
      Log.d(DEBUG_TAG, "MainAct SetChoice");
      AlertDialog.Builder b = new AlertDialog.Builder(context);
      LayoutInflater inflater = (LayoutInflater) MmsMegActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View dialoglayout = inflater.inflate(R.layout.dialog3, (ViewGroup) findViewById(R.id.Dialog3));

      FrameLayout cameraTile = (FrameLayout) dialoglayout.findViewById(R.id.button1);
      b.setView(dialoglayout);
      b.setOnCancelListener(new OnCancelListener () {
         public void onCancel (DialogInterface arg0) {
            return;
         }
      });

      // show() returns the dialog, so the tile listeners registered afterwards can close it.
      final AlertDialog dialog = b.show();

      cameraTile.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {

           ResumeOnCam = 1;

           //сделать фото
            //вызов камеры
           Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
            // No output file is passed, so onActivityResult relies on the camera returning a URI
            // in the result; without one the result is ignored.
            startActivityForResult(cameraIntent, TAKE_PICTURE);
            } catch (ActivityNotFoundException nf) {
            //камера не обнаружена
            Log.e(DEBUG_TAG, "Activity not found");
            Log.e(DEBUG_TAG, nf.getMessage());
            AttentionDialog (getResources().getString(R.string.FailCamera), 0, 0);
            }
            dialog.cancel();
         }
      });

      FrameLayout galleryTile = (FrameLayout) dialoglayout.findViewById(R.id.button2);
      galleryTile.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

             ResumeOnCam = 1;
             //выбрать картинку из галереи
             Intent intent = new Intent();
             intent.setType("image/*");
             intent.setAction(Intent.ACTION_GET_CONTENT);
             try {
                 startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
                 } catch (ActivityNotFoundException nf) {
                 //файл не выбран
                 Log.e(DEBUG_TAG, "Activity not found");
                 Log.e(DEBUG_TAG, nf.getMessage());
                 AttentionDialog (getResources().getString(R.string.FailGalery), 0, 0);
                 }
             dialog.cancel();
          }
      });

      FrameLayout fileTile = (FrameLayout) dialoglayout.findViewById(R.id.button3);
      fileTile.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {

            ResumeOnCam = 1;

            //выбрать файл
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            try {
            startActivityForResult(intent, GET_FILE);
                } catch (ActivityNotFoundException nf) {
                  //файл не выбран
                 Log.e(DEBUG_TAG, "Activity not found");
                 Log.e(DEBUG_TAG, nf.getMessage());
                 AttentionDialog (getResources().getString(R.string.FailFileManager), 0, 0);
                }
            dialog.cancel();
          }
      });
  }

  public void SetMarketDialog () {
      Log.d(DEBUG_TAG, "MainAct SetMarketDialog");

      // Without adview equal to 1, nothing changes, not even the counter.
      if (adview!=1)
        return;

      // The counter is reset and saved first, so the overlay cannot be triggered again by the very
      // next send.
      CountViewMarket = 0;
      SaveSettings(0);
      LinearLayout ll = (LinearLayout) findViewById(R.id.ShowAd);
      ll.setVisibility(View.VISIBLE);
      // 200 of 255 leaves the overlay background slightly see-through.
      ll.getBackground().setAlpha(200);

      LinearLayout layContent = (LinearLayout) findViewById(R.id.adContainer1);
      LinearLayout mobclixLayout = (LinearLayout) findViewById(R.id.adMobclix1);

      ad1 = new AdSupport (this, layContent, mobclixLayout, 1);
      ad1.getAdsAdMob();

      timerAd = 0;
      // Only one Task may run; a leftover timer would add extra ticks to timerAd.
      if (timer1 != null)
        timer1.cancel();
      timer1 = new Timer();
      // First tick after one second, then one per second; Task ends the overlay on the
      // thirty-first.
      timer1.schedule(new Task(), 1000, 1000);
      // Locks the screen until Task unlocks it. Only Buy stays clickable.
      BlockTouch  =  1;
      Number.setEnabled(false);
      PhoneBook.setClickable(false);
      BuyProgram.setClickable(true);

      return;
    }
}
