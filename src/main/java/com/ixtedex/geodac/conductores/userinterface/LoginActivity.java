/*
 * Runs the driver login screen: it restores saved vehicle and driver numbers, checks that the
 * fields are filled, location is on and permitted and there is internet, then checks the
 * credentials against the web service on a background task. A successful answer can register the
 * device for push messages, compare the control-module serial read over the audio plug with the
 * one the server holds, show an update prompt, save or clear the remembered fields and finally
 * open PrincipalActivity with the driver's data. Meanwhile the audio input and headset-plug
 * receiver started in onStart update a status label and progress bar and fill the static detected
 * serial that the check reads. onStop undoes that registration.
 */
package com.ixtedex.geodac.conductores.userinterface;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.audiodata.AudioInput;
import com.ixtedex.geodac.conductores.audiodata.AudioPlugDetection;
import com.ixtedex.geodac.conductores.funciones.Funciones;
import com.ixtedex.geodac.conductores.funciones.LocationUpdatesService;
import com.ixtedex.geodac.conductores.objetos.Chofer;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.tasks.GrabarEvento;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import me.pushy.sdk.Pushy;

public class LoginActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    EditText editText_lg_movil, editText_lg_chofer, editText_lg_clave;
    CheckBox guardarDatos;
    Button btnOk;
    TextView textView_version, nombre_Agencia, estadoModCtrl;
    ProgressBar progressModCtrl;
    SharedPreferences preferencias;
    /**
     * txtMovil and txtChofer are read from preferences only once, in validaPreferencias during
     * onCreate. resolverGuardaUsuario relies on txtMovil being empty to mean that nothing was
     * saved before.
     */
    String txtMovil = "";
    String txtChofer = "";
    String logueo = "";
    /**
     * The serial detected from the audio frame: the first 6 bytes of the frame.
     * LoginAudioDataHandler sets it and AudioPlugDetReceiver resets it to null when the plug is
     * removed.
     */
    public static byte[] numSerieDet;
    /**
     * The serial the server returned for this driver. It is compared with numSerieDet and passed
     * on to PrincipalActivity.
     */
    public static byte[] numSerieHab;
    public static AudioManager audioManager;
    private AudioPlugDetection audioPlugDetection;
    private AudioPlugDetReceiver audioPlugReceiver = new AudioPlugDetReceiver();
    /**
     * Taken from the server answer on each successful login. When true, the serial comparison is
     * skipped.
     */
    public static boolean modoTecnico = false;
    public static LoginAudioDataHandler loginAudioData;
    public static int volPrev;
    /**
     * Set true in onStart. ObtenerResultado dismisses its progress dialog only while this is true.
     */
    public static boolean loginactive = true;
    public static AudioInput audioInput;

    /**
     * The 8 bytes that follow the serial in the audio frame. They stay all zero until a frame of
     * more than 6 bytes arrives, and they are passed to PrincipalActivity as-is.
     */
    byte[] transModCtrl = new byte[8];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setViews has to run before setEvents and validaPreferencias, because both use the view
        // fields it fills. audioManager has to be set before setVolumeMax, which reads it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setViews();
        setEvents();
        validaPreferencias();
        loginAudioData = new LoginAudioDataHandler();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        setVolumeMax();

        // Only background location is requested here. The answer comes back in
        // onRequestPermissionsResult under the same request code 100.
        if (!LocationUpdatesService.checkLocationPermissions(this)) {
            Toast.makeText(this, "Por favor, permita UBICACION todo el tiempo", Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 100);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        loginactive = true;
        // A new AudioInput is created and started on every onStart; onStop releases it.
        audioInput = new AudioInput(this);
        audioInput.start();
        registrarAudioPlugDetection();
        LocalBroadcastManager.getInstance(this).registerReceiver(audioPlugReceiver, new IntentFilter(AudioPlugDetection.Companion.getACTION()));
    }

    @Override
    protected void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(audioPlugDetection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioPlugReceiver);
        // The input is stopped only while it is still this screen's; PrincipalActivity replaces
        // it with its own when the login goes on to it.
        if (audioInput != null && audioInput.getCtx() == this) {
            audioInput.stop();
            audioInput = null;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is handled. If any of the permissions in the answer was denied,
        // the screen closes. An empty result array, as when the request is interrupted, leaves the
        // screen open.
        switch (requestCode)
        {
            case 100:
            {
                if (grantResults.length > 0)
                {
                    // Counts the denied entries. For example, results {GRANTED, DENIED} give c =
                    // 1, which calls finish.
                    int c = 0;
                    for (int i =0 ; i< permissions.length ; i++)
                    {
                        if (grantResults[i]!= PackageManager.PERMISSION_GRANTED)
                        {
                            c++;
                        }
                    }
                    if (c>0) {
                        Toast.makeText(LoginActivity.this, R.string.permisosNoConcedidos, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
    }
    private void setViews() {
        editText_lg_movil = findViewById(R.id.editText_lg_movil);
        editText_lg_chofer = findViewById(R.id.editText_lg_chofer);
        editText_lg_clave = findViewById(R.id.editText_lg_clave);
        btnOk = findViewById(R.id.button_lg_ok);
        guardarDatos = findViewById(R.id.checkBox_datos);
        textView_version = findViewById(R.id.textView_version);
        nombre_Agencia = findViewById(R.id.login_nombre_inicio);
        estadoModCtrl = findViewById(R.id.estadoModCtrl);
        progressModCtrl = findViewById(R.id.progressModCtrl);

        //Progress Bar
        progressModCtrl.setMax(100);

        progressModCtrl.setVisibility(View.INVISIBLE);
        // Mostrar el nombre de la Agencia
        if (Boolean.parseBoolean(getResources().getString(R.string.nombreAgencia)))
            nombre_Agencia.setVisibility(View.VISIBLE);
        else
            nombre_Agencia.setVisibility(View.GONE);
        // Mostrar la versión
        try {
            // If the package lookup fails, the exception is printed and the version label keeps
            // its layout text.
            textView_version.setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Carga chofer y movil guardados, si existen
     * @return boolean
     */
    private boolean validaPreferencias() {
        try {
            // The saved movil drives the restore. When it is empty, nothing is filled in and the
            // checkbox keeps its layout state. Any exception while reading is swallowed, and the
            // method's result is the constant false.
            preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            txtMovil = preferencias.getString("movil", "");
            txtChofer = preferencias.getString("chofer", "");
            logueo = preferencias.getString("logueo", "");

            if (txtMovil.length() > 0) {
                editText_lg_movil.setText(txtMovil);
                editText_lg_chofer.setText(txtChofer);
                guardarDatos.setChecked(true);
                editText_lg_clave.requestFocus();
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Writes the current field texts, not values from chofer. Only when ingresar is true does it
     * also store the state and open the main screen. Any exception stops both steps silently.
     */
    private boolean agregarPreferencias(Chofer chofer, Boolean ingresar, String nroMovil) {
        boolean agregado = false;
        try {
            preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putString("movil", editText_lg_movil.getText().toString());
            editor.putString("chofer", editText_lg_chofer.getText().toString());
            editor.apply();
            if(ingresar)
            {
                guardarPreferenciaEstado(chofer.getIdEstado(), true);
                enterPrincipalAct(chofer, nroMovil);
            }
        } catch (Exception e) {
        }

        return agregado;
    }

    /**
     * Blanks the saved movil and chofer so that the next start shows empty fields, then stores the
     * state and enters the main screen.
     */
    private void limpiarPreferencias(Chofer chofer, String nroMovil) {
        try {
            preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferencias.edit();
            editor.putString("movil", "");
            editor.putString("chofer", "");
            editor.apply();

            guardarPreferenciaEstado(chofer.getIdEstado(), true);
            enterPrincipalAct(chofer, nroMovil);
        } catch (Exception e) {
        }
    }

    /**
     * Hands every login value to PrincipalActivity as extras and calls finish, so Back from the
     * main screen does not come back to this login.
     */
    private void enterPrincipalAct(Chofer chofer, String nroMovil) {
        Intent intent = new Intent(getApplicationContext(), PrincipalActivity.class);
        intent.putExtra("pIdChofer", chofer.getId());
        intent.putExtra("pNombre", chofer.getNombre());
        intent.putExtra("pMovil", chofer.getMovil());
        intent.putExtra("pIdMovil", chofer.getIdMovil());
        intent.putExtra("estado", chofer.getIdEstado());
        intent.putExtra("mHabilitado", chofer.getHabilitadoSuspensionLaboral());
        intent.putExtra("mensajeSuspensionLaboral", chofer.getMensajeSuspensionLaboral());
        intent.putExtra("nMovil", nroMovil);
        intent.putExtra("mOcup", chofer.getModoOcupacion());
        intent.putExtra("mControl", chofer.getModoControl());
        // transModCtrl and numSerieHab are the values held right now. If no audio frame has
        // arrived, transModCtrl is eight zero bytes.
        intent.putExtra("transModCtrl", transModCtrl);
        intent.putExtra("numSerieHab", numSerieHab);
        intent.putExtra("verProtMC", chofer.getVerProtMC());
        intent.putExtra("cteOdometro", chofer.getCteOdometro());
        intent.putExtra("funcionDistancia", chofer.getFuncionDistancia());
        intent.putExtra("funcionEspera", chofer.getFuncionEspera());
        intent.putExtra("funcionRedondeo", chofer.getFuncionRedondeo());
        intent.putExtra("esVisible", chofer.getEsVisible());
        intent.putExtra("unidadAcumulacion", chofer.getUnidadAcumulacion());
        intent.putExtra("configuraciones", chofer.getCfg());
        startActivity(intent);
        finish();
    }

    private void setEvents() {
        editText_lg_clave.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the Done key on the password field submits. Other editor actions return
                // false and get the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    result = true;
                    login();
                }
                return result;
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });
    }

    void login() {
        // The checks run in order: empty fields, location turned on, location permission,
        // internet. Each failure shows a message and stops, so the web request only starts after
        // all of them pass.
        if (datosVacios()) {
            Toast toast = Toast.makeText(this, getResources().getString(R.string._lg_datosvacios), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.TOP, 0, 20);
            toast.show();
        } else {
            if(!LocationUpdatesService.checkLocationEnabled(this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string._atencion)
                        .setMessage(getResources().getString(R.string._localizacionDesactivada))
                        .setNeutralButton(getResources().getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (!LocationUpdatesService.checkLocationPermissions(this))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string._atencion)
                        .setMessage(getResources().getString(R.string._localizacionNoAutorizada))
                        .setNeutralButton(getResources().getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else
                if (Funciones.hayInternet(this)) {
                    ObtenerResultado obtenerResultado = new ObtenerResultado();
                    // The argument order is chofer, password, movil, which is the order in which
                    // ObtenerResultado.doInBackground reads params[0], [1] and [2]. Each value is
                    // trimmed first.
                    obtenerResultado.execute(
                            editText_lg_chofer.getText().toString().trim(),
                            editText_lg_clave.getText().toString().trim(),
                            editText_lg_movil.getText().toString().trim());
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string._atencion)
                            .setMessage(getResources().getString(R.string._dlg_sinInternet))
                            .setNeutralButton(getResources().getString(R.string._ok), null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
        }
    }

    private boolean datosVacios() {
        // Focus moves to the first empty field in screen order. For example, with movil filled and
        // chofer empty, chofer gets focus and the result is true.
        if (editText_lg_movil.getText().length() < 1) {
            editText_lg_movil.requestFocus();
            return true;
        } else {
            if (editText_lg_chofer.getText().length() < 1) {
                editText_lg_chofer.requestFocus();
                return true;
            } else {
                if (editText_lg_clave.getText().length() < 1) {
                    editText_lg_clave.requestFocus();
                    return true;
                }
            }
        }
        return false;
    }

    private void resolverGuardaUsuario(Chofer oWebData, String nroMovil) {
        // There are three cases. Checkbox on with nothing saved before: ask whether to remember
        // the fields. Checkbox off: clear what is saved and enter. Checkbox on with a saved movil:
        // store the state, rewrite the fields without entering, then enter here.
        if (guardarDatos.isChecked() && txtMovil.equals("")) {
            guardarContrasena(oWebData, nroMovil);
        } else {
            if (!guardarDatos.isChecked()) {
                limpiarPreferencias(oWebData, nroMovil);
            } else {
                guardarPreferenciaEstado(oWebData.getIdEstado(), true);
                agregarPreferencias(oWebData, false, nroMovil);
                enterPrincipalAct(oWebData, nroMovil);
            }
        }
    }

    public void habilitarIngreso(Chofer oWebData, String nroMovil)
    {
        // The check is done in lowercase under Locale.ROOT, so any generic message that contains
        // "aplicación" in any letter case turns into the update prompt instead of logging in
        // straight away.
        if(oWebData.getMensajeGenerico() != null && oWebData.getMensajeGenerico().toLowerCase(Locale.ROOT).contains("aplicación")){
            String linkApp = oWebData.getLinkApp();
            int actObligatoria = oWebData.getActualizacionObligatoria();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog cannot be dismissed. The positive button opens linkApp in a viewer and
            // does not continue the login.
            builder.setTitle("¡" + getString(R.string._atencion) + "!")
                    .setMessage(oWebData.getMensajeGenerico())
                    .setCancelable(false)
                    .setPositiveButton(R.string._Actualizar, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkApp));
                            startActivity(browserIntent);
                        }
                    });
            // Only when the update is not mandatory (value 0) is a later button added that goes on
            // with the login. With any other value, the update button is the only way out of the
            // dialog.
            if(actObligatoria==0)
                builder.setNegativeButton(R.string._Mas_tarde, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        resolverGuardaUsuario(oWebData, nroMovil);
                    }
                });
            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            resolverGuardaUsuario(oWebData, nroMovil);
        }
    }

    /**
     * Stores the driver state and marks logueo as "S" in the same preferences file that holds the
     * remembered fields.
     */
    private void guardarPreferenciaEstado(Integer estado, Boolean bEstado) {
        preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putInt("estado", estado);
        editor.putString("logueo", "S");
        editor.apply();
    }

    private void guardarContrasena(Chofer oWebData, String nroMovil) {
        final Chofer oData = oWebData;
        final String mNroMovil = nroMovil;
        // The No answer clears the remembered fields and Yes saves them. Both go on to enter the
        // main screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.app_name))
                .setMessage(getString(R.string._lg_guardar_contrasena))
                .setNegativeButton(getString(R.string._no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        limpiarPreferencias(oData, mNroMovil);
                    }
                })
                .setPositiveButton(R.string._si, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        agregarPreferencias(oData, true, mNroMovil);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true when either the GPS or the network provider is on. A provider whose check
     * throws counts as off, so both failing gives false.
     */
    private boolean isLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;
        LocationManager lm = (LocationManager)getApplicationContext().getSystemService(LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            return false;
        } else
            return true;
    }

    // register for push notifications
    @SuppressLint("StaticFieldLeak")
    private class RegisterForPushNotificationsAsync extends AsyncTask<String, Void, Exception> {
        @Override
        protected Exception doInBackground(String... params) {
            // Pushy.register runs on the background thread. If it throws, the exception skips the
            // send step and comes back to onPostExecute for a toast.
            try {
                // Assign a unique token to this device
                String deviceToken = Pushy.register(getApplicationContext());
                // params[0] is the vehicle number. Concatenating with "" turns a null into the
                // text "null".
                sendRegistrationToMakerAVL("" + params[0], deviceToken);
            } catch (Exception exc) {
                // Return exc to onPostExecute
                return exc;
            }
            // Success
            return null;
        }

        @Override
        protected void onPostExecute(Exception exc) {
            // Failed?
            if (exc != null) {
                // Show error as toast message
                Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show();
            }
        }

        void sendRegistrationToMakerAVL(String nroMovil, String deviceToken) throws Exception {
            WebService oWebService = new WebService(LoginActivity.this);
            try {
                // Register device in maker AVL
                oWebService.registrarEnPushy(nroMovil, deviceToken);
            } catch (Exception exc) {
                // Failures from the web service are shown (on the main thread) and not rethrown, so
                // doInBackground reports success for them.
                runOnUiThread(() -> Toast.makeText(getApplicationContext(), exc.toString(), Toast.LENGTH_LONG).show());
            }
        }
    }

    // Valida chofer, clave y movil contra el web service
    public class ObtenerResultado extends AsyncTask<String, Void, Chofer> {
        /**
         * Created with the task, so each login attempt gets its own dialog. onPreExecute makes it
         * non-cancelable so that no second attempt can start while one is running.
         */
        ProgressDialog pd = new ProgressDialog(LoginActivity.this);
        String nroMovil;
        String nroChofer;

        @Override
        protected void onPreExecute() {
            pd.setMessage(getResources().getString(R.string._dlg_validandoUsuario));
            pd.show();
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Chofer doInBackground(String... params) {
            WebService oWebService = new WebService(LoginActivity.this);
            // The vehicle and driver numbers are kept in fields because onPostExecute needs them
            // for push registration and for the serial-mismatch event.
            nroMovil = params[2] + "";
            nroChofer = params[0] + "";
            return oWebService.validarUsuarioContrasena(params[0] + "", params[1] + "", params[2] + "");
        }

        @Override
        protected void onPostExecute(Chofer oData) {
            if(loginactive)
                if (pd.isShowing() || pd != null){
                    pd.dismiss();
                }
            // A positive id means a valid login. -2, -1, -3 and -6 each show their own dialog and
            // stay on the screen. -7 goes to habilitarIngreso directly, without push registration
            // or the serial check. Any other value shows nothing.
            if (oData.getId() > 0) {
                new RegisterForPushNotificationsAsync().execute(nroMovil);
                modoTecnico = oData.getModoTecnico();

                // The serial is checked only outside technical mode, and only when modoOcupacion
                // is 1, or when it is 0 and modoControl is not 0.
                if (!modoTecnico && (oData.getModoOcupacion()==1 || (oData.getModoOcupacion()==0&&oData.getModoControl()!=0))) {
                    numSerieHab = oData.getModSerialNum();
                    StringBuilder sbDet = new StringBuilder();
                    if (numSerieDet != null) {
                        for (byte b : numSerieDet) {
                            // Each byte becomes two uppercase hex digits. A negative byte is
                            // printed unsigned, so (byte)0xF3 gives "F3" and a 6-byte serial gives
                            // 12 characters.
                            sbDet.append(String.format("%02X", b));
                        }
                    }
                    StringBuilder sbHab = new StringBuilder();
                    if (numSerieHab != null) {
                        for (byte b : numSerieHab) {
                            sbHab.append(String.format("%02X", b));
                        }
                    }
                    // The serial is saved even when it does not match; no serial is saved as "".
                    // Base64.DEFAULT wraps lines and ends the output with a newline, so whatever
                    // reads "numSerieHab" back must decode it with Base64 rather than compare the text.
                    String stringHab = numSerieHab == null ? "" : Base64.encodeToString(numSerieHab, Base64.DEFAULT);
                    preferencias.edit().putString("numSerieHab", stringHab).apply();
                    System.out.println("numseriedet: " + sbDet.toString());
                    System.out.println("numseriehab: " + sbHab.toString());
                    // Arrays.equals treats two nulls as equal, so with no serial from the server
                    // and no frame detected the check passes. If the plug was removed, numSerieDet
                    // is null, and any serial from the server fails the check.
                    if (!Arrays.equals(numSerieHab, numSerieDet)) {
                        System.out.println("numero de serie NO VALIDO");
                        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                        // The message lists the detected serial after "P:" and the server serial
                        // after "C:", both in the hex form built above.
                        builder.setTitle(getString(R.string.app_name))
                                .setMessage(getString(R.string._dlg_ErrorAlValidarNumSerie)+"\n\n- Verifique conexiones del plug de audio: lado placa y lado teléfono\n- Verifique alimentación de placa.\n- Luego desconecte y vuelva a conectar el plug.\n\n\n"+"P: "+sbDet.toString() +"\nC: "+ sbHab.toString())
                                .setNeutralButton(getString(R.string._ok), null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // The event is stamped with the device's local time to the millisecond,
                        // for example 2024-01-05 08:03:09.042 under this pattern.
                        String DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
                        SimpleDateFormat dateFormat = new SimpleDateFormat(DATETIME_FORMAT, Locale.getDefault());

                        String dateTime = dateFormat.format(Calendar.getInstance().getTime());
                        GrabarEvento eventoDigital = new GrabarEvento(nroChofer, nroMovil, GrabarEvento.EV_MC_INV_ONLOGIN, dateTime, LoginActivity.this , null);
                        eventoDigital.execute();
                        // Returning here keeps the driver on the login screen. Entering the main
                        // screen needs a matching serial.
                        return;
                    }else{
                        System.out.println("numero de serie verificado");
                    }
                }
                habilitarIngreso(oData, nroMovil);
            } else if (oData.getId() == -2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string._dlg_ErrorAlValidar))
                        .setNeutralButton(getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (oData.getId() == -1) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string._dlg_ChoferOtroMovil))
                        .setNeutralButton(getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (oData.getId() == -3) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getString(R.string.app_name))
                        .setMessage(getString(R.string._dlg_sinInternet))
                        .setNeutralButton(getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if(oData.getId() == -6) {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                builder.setTitle(getString(R.string.app_name))
                        .setMessage("El móvil se encuentra con deuda.")
                        .setNeutralButton(getString(R.string._ok), null);
                AlertDialog dialog = builder.create();
                dialog.show();
            } else if (oData.getId() == -7){
                habilitarIngreso(oData, nroMovil);
            }

            // Runs at the end of every branch except the serial mismatch, which returns earlier.
            super.onPostExecute(oData);
        }
    }

    public void setVolumeMax(){
        // Stores the music-stream level in volPrev before raising it to the maximum. Flags 0 means
        // no volume panel or sound is shown.
        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volPrev = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,max,0);
    }

    private void registrarAudioPlugDetection() {
        IntentFilter filter = new IntentFilter();
        // A new receiver is registered for the system headset-plug broadcast on every onStart.
        // onStop unregisters the one held in audioPlugDetection.
        audioPlugDetection = new AudioPlugDetection(null,null,this);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(audioPlugDetection, filter);
    }

    public class LoginAudioDataHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reads the byte array under "audio_data". A frame of 6 bytes or fewer is ignored.
            byte[] receivedData = msg.getData().getByteArray("audio_data");
            if (receivedData.length > 6) {
                // Bytes 0–5 are the detected serial. A new copy replaces numSerieDet only when the
                // value changed.
                byte[] ndet = Arrays.copyOfRange(receivedData, 0, 6);
                if (!Arrays.equals(numSerieDet, ndet)) {
                    numSerieDet = Arrays.copyOf(ndet, 6);
                }
                // Bytes 6–13 go to transModCtrl. A shorter frame is padded with zeros by
                // copyOfRange: a 10-byte frame gives 4 real bytes and 4 zeros.
                transModCtrl = Arrays.copyOfRange(receivedData, 6, 14);
                // A frame shows the module as identified: the label is set, and the bar turns
                // green, stops spinning and shows full.
                estadoModCtrl.setText("Identificado Módulo de Control");
                progressModCtrl.setIndeterminate(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    progressModCtrl.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
                }
                progressModCtrl.setProgress(100);
                progressModCtrl.setVisibility(View.VISIBLE);
            }
        }
    }

    public class AudioPlugDetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("receiver audio plug detection");
            // The flag comes from the local broadcast sent by AudioPlugDetection. A missing extra
            // counts as unplugged.
            boolean audio_plug_conectado = intent.getBooleanExtra("audio_plug_conectado",false);
            if (audio_plug_conectado) {
                // Plugged but not yet identified: a red, spinning bar at half progress. The next
                // frame from the audio handler replaces it with the green, full state.
                estadoModCtrl.setText("Detectado Plug de Audio Conectado");
                progressModCtrl.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    progressModCtrl.setProgressTintList(ColorStateList.valueOf(Color.RED));
                }
                progressModCtrl.setProgress(50);
                progressModCtrl.setIndeterminate(true);
            } else {
                // Unplugging drops the detected serial and resets the bar. A later login with a
                // server serial then fails the comparison until a new frame arrives.
                numSerieDet = null;
                estadoModCtrl.setText("");
                progressModCtrl.setVisibility(View.INVISIBLE);
                progressModCtrl.setProgress(0);
                progressModCtrl.setIndeterminate(false);
            }
        }
    }
}
