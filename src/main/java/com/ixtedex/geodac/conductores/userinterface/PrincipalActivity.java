package com.ixtedex.geodac.conductores.userinterface;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.audiodata.AudioDataHandler;
import com.ixtedex.geodac.conductores.audiodata.AudioInput;
import com.ixtedex.geodac.conductores.audiodata.AudioPlugDetection;
import com.ixtedex.geodac.conductores.audiodata.ControlValidezAudioData;
import com.ixtedex.geodac.conductores.dialog.DialogFinalizar;
import com.ixtedex.geodac.conductores.dialog.DialogImprimir;
import com.ixtedex.geodac.conductores.dialog.DialogPoliticas;
import com.ixtedex.geodac.conductores.dialog.DialogPostulacion;
import com.ixtedex.geodac.conductores.dialog.DialogViaje;
import com.ixtedex.geodac.conductores.dialog.DialogoTokenTarifa;
import com.ixtedex.geodac.conductores.funciones.Alertas;
import com.ixtedex.geodac.conductores.funciones.BaseDeDatos;
import com.ixtedex.geodac.conductores.funciones.Funciones;
import com.ixtedex.geodac.conductores.funciones.LocationUpdatesService;
import com.ixtedex.geodac.conductores.funciones.PushReceiver;
import com.ixtedex.geodac.conductores.funciones.ServerBroadcastService;
import com.ixtedex.geodac.conductores.funciones.Tarifa;
import com.ixtedex.geodac.conductores.objetos.CambioEstado;
import com.ixtedex.geodac.conductores.objetos.Configuraciones;
import com.ixtedex.geodac.conductores.objetos.RespuestaCambiarEstado;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.tasks.CambiarEstado;
import com.ixtedex.geodac.conductores.tasks.GrabarEvento;
import com.ixtedex.geodac.conductores.tasks.GrabarEventoMensaje;
import com.mazenrashed.printooth.Printooth;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.services.PushySocketService;

/**
 * Most session state lives in static fields, so it outlives one instance and can be reached
 * without a reference to the activity. onDestroy resets several of them explicitly, and onCreate
 * reloads the state code from preferences rather than relying on the static value.
 */
public class PrincipalActivity extends AppCompatActivity {
    /**
     * Data-link indicator. The observer registered in onCreate tints the data icon green for 1,
     * yellow for 2 and red for 3. The value 0 is set just before observing and leaves the icon as
     * drawn.
     */
    public static MutableLiveData<Integer> estadoDatos = new MutableLiveData<>();
    /**
     * Alert channel read by the observer in onCreate. 1 swaps the alerts menu icon for the pending
     * one, 2 shows and increments the chat badge, 3 shows the blinking "NEGATIVO AUTORIZADO"
     * notice, and 4 clears the chat badge. The notice label only reacts to taps while the value is
     * still 3.
     */
    public static MutableLiveData<Integer> alertaIn = new MutableLiveData<>();


    String chofer = "";
    String movil = "";
    /**
     * Internal vehicle number taken from the "nMovil" extra. The messaging screen, the policies
     * dialog and the delayed-trips screen receive this value, while server calls and events use
     * idMovil.
     */
    String nroMovilInterno = "0";
    public Integer idChofer = 0;
    public Integer idEstadoAnterior = 0;
    public Integer idMovil = 0;
    /**
     * Current work state: one of the EST_ codes, or 0 after onDestroy. Transitions assign it
     * first, usually after copying it to idEstadoAnterior, and then call CambiarEstado or a
     * redraw. GuardarEstadoPreferencias persists it under "estado", which onCreate reads back with
     * EST_LIBRE as the default.
     */
    public static Integer idEstadoActual = 0;
    /**
     * Read only by ReinicioAudio. When it is true, the screen is visible and no audio input
     * exists, a new audio input is started and the flag is cleared, so one flag triggers at most
     * one restart.
     */
    public static boolean plugConectSP;
    /**
     * True between onResume and onPause. It gates the progress dialogs and the end-of-trip dialog,
     * and the exit paths stop the audio input only while it is false.
     */
    public static boolean actVisible;
    public boolean cronoActivo = false;
    public static boolean enEmergencia;
    public int contador_Ninvalido = 0;
    /**
     * Reference time, in epoch milliseconds, for the periodic position send. LocationReceiver
     * calls sendLocation on the service once more than 29 whole seconds have passed since this
     * value.
     */
    public static long tsUltimoEnvioUbicacion = System.currentTimeMillis();

    /**
     * State codes as persisted and as sent to the server. Note that 2 means "with trip" and 3
     * means "occupied", so the numeric order does not follow the order of the screen.
     */
    public static final int EST_LIBRE = 1,
            EST_OCUPADO = 3,
            EST_CON_VIAJE = 2,
            EST_NO_DISP = 4,
            EST_NO_HABILITADO = 5;

    /**
     * Gate for the Ocupar button's long click. The long click sets it false at the start of an
     * attempt. mostrarDialogo, cambiarUIEstado, cambiarEstadoALibre and the cancelled branch of
     * the end-of-trip listener set it back to true, so a refusal that shows a dialog reopens the
     * button.
     */
    public static boolean permiteCambiarEstado;

    /**
     * tieneSegundoViaje is set when the occupied screen is drawn with a stored "direccion2", and
     * pasarSegundoViajeAPrimerViaje only moves the second trip while it is true. flagNoDisp is
     * true after segundoViajeActivado and false after segundoViajeDesactivado. While occupied, the
     * right button's long click calls the opposite method, so each long click toggles second-trip
     * availability.
     */
    public static boolean tieneSegundoViaje, flagNoDisp;
    /**
     * Persisted as "ticketFVAuto" by GuardarEstadoPreferencias and read back in onCreate. The
     * end-of-trip listener reads the preference itself when it decides whether to print a ticket
     * automatically.
     */
    public static boolean ticketFVAutomatico;
    /**
     * Copied from the configuration in onCreate. When the occupied screen is drawn without a
     * second trip, it seeds flagNoDisp and so decides which second-trip availability method runs
     * and which event is recorded.
     */
    private boolean NO_DISPONIBLE_AL_OCUPAR = false;

    // Variables que almacenan valores de configuraciones
    public static Integer mOcup = 0;
    /**
     * Control-module level from the "mControl" extra. With manual occupation, a value of 1 or more
     * still makes onCreate rebuild the audio input and register headset-plug detection.
     */
    public static Integer mControl = 0;
    /**
     * Module protocol level. 0 means GPS only. CONTROL_SENSORES_ASIENTO (1) or more enables
     * odometer fares, pulse bookkeeping and the work done in OdometerReceiver. onCreate derives it
     * from the "verProtMC" extra together with velocidadOcupado.
     */
    public static Integer verProtMC = 0; // Valor por defecto = desactivado
    /**
     * Odometer constant from the login extras. OdometerReceiver treats a tenth of it, by integer
     * division, as the pulse count below which an occupied trip started from pre-occupied goes
     * back to free.
     */
    public static Integer cteOdometro = 0;
    public static byte[] numSerieHabPA;

    /**
     * Mode and threshold constants. The two distances are in meters and are compared with results
     * of Location.distanceTo. LIMITE_VIAJES_SIN_CONEXION caps the trips that can be closed without
     * a connection and is compared with DialogFinalizar.cantViajesSinConexion.
     */
    public static final int CONTROL_DESACTIVADO = 0,
            CONTROL_SENSORES_ASIENTO = 1,
            OCUPACION_MANUAL = 0,
            OCUPACION_AUTO = 1,
            GPS_ACTIVADO = 1,
            GPS_DESACTIVADO = 2,
            TARIFA_CENTRAL = 0,
            TARIFA_APP = 1,
            DIST_CERCANO_PASAJERO = 50, // En metros
            DIST_ALERTA_EN_DOMICILIO = 300, // En metros
            LIMITE_VIAJES_SIN_CONEXION = 4;

    /**
     * Wait-timer bookkeeping, in milliseconds. tiempoInicioEspera is an elapsedRealtime mark for
     * the start of the current stretch, tramoEspera is the stretch computed on each chronometer
     * tick, and tiempoEnDialogoFV is extra time added to that stretch. The banked total lives in
     * the "espera_acumulada" preference.
     */
    public long tiempoInicioEspera=0, tramoEspera = 0, tiempoEnDialogoFV=0;

    private static final String LOG_TAG = "geodac";

    public LinearLayout layoutPrincipal;
    public static Integer gpsEstado = GPS_ACTIVADO;
    public Menu menu;
    public TextView lblDir, lblComent, noListaAlertas, lblTarifa;
    private BottomNavigationView barraInferior;
    /**
     * Despite its name, this is the state banner: each redraw sets its text, colours and
     * background for the current state. It is static, like btnDerecho, the right-hand button whose
     * label switches between not available and available.
     */
    public static Button btnLibre;
    Button btnSalir;
    public Button btnOcupado, btnEspera;
    public static Button btnDerecho;
    public Chronometer crono;
    ImageView ic_noDispoAdv;
    public static TextView lblNoDisponible2Viaje;
    LinearLayout linearLayout1, ly_no_disp, pa_linearLayoutcabecera, pa_linearTexto;
    public ImageButton borrarAlertas, cerrarBarAlerta;
    ImageView im_butMapa, im_butMsg;
    public RelativeLayout alertasBar;
    /**
     * Session configuration deserialized from the "configuraciones" extra. onCreate dereferences
     * it at once, so the launching intent must carry it. Its MODO_ESPERA value (0, 1 or 2) selects
     * the wait-control behaviour used across the screen.
     */
    public static Configuraciones cfg;
    SharedPreferences preferencias;
    /**
     * salidaCorrecta is only set by salirDialogOk; onDestroy records a forced-exit event while it
     * is still false. tarifaValida becomes true once mostrarTarifa has computed a fare, and
     * mostrarDialogoFV refuses to end a GPS trip under app tariff while it is false.
     */
    private boolean salidaCorrecta, tarifaValida;
    private AudioPlugDetection audioPlugDetection2;
    /**
     * dialogoVisible is set by mostrarDialogo and cleared by its OK button, which stops
     * LocationReceiver from stacking the module reminder on every update. detectarCambioOdom is
     * armed on each plug connection and disarmed on disconnection; OdometerReceiver consumes it
     * once the pulse count is nonzero.
     */
    public boolean dialogoVisible, enDomicilio, detectarCambioOdom;
    private BaseDeDatos bdd;
    boolean desdeVerViaje, fromCreate;
    String direccionViaje, comentarioViaje;
    /**
     * True while the car counts as pre-occupied: set on reaching the passenger, or when the plug
     * is pulled while free or unavailable. While it is true, LocationReceiver measures the
     * distance from origLoc and switches to occupied once that distance reaches the configured
     * value with the plug still out.
     */
    public boolean preOcupado = false;
    private LocationReceiver locationReceiver;
    private OdometerReceiver odomReceiver;
    private boolean mBound;
    /**
     * Enables the near-passenger check in LocationReceiver while with trip. The check clears it
     * when the car comes within 50 m. The with-trip redraw, the 300 m reminder and a plug
     * disconnection with trip arm it again.
     */
    private boolean detCercaniaPas;
    private ServiceConnection mServiceConnection;
    /**
     * Alarm helper. onCreate programs it with 10 * 500 = 5000, LocationReceiver programs it again
     * with 10 * 1000 = 10000 after each forced position send, and onDestroy cancels it and drops
     * the reference.
     */
    private ServerBroadcastService serverbroadcast = new ServerBroadcastService();
    private AudioPlugDetReceiver audioPlugReceiver = new AudioPlugDetReceiver();
    public static AudioDataHandler audioDataHandler;
    /**
     * Previous and new state timestamps in "yyyyMMdd HH:mm:ss": today's date, with the clock taken
     * either from module bytes or from the current time. CambiarEstado sends them only with
     * automatic occupation; in manual mode it sends the current time and an empty previous
     * timestamp.
     */
    public static String tsEstadoAnterior;
    public static String tsEstadoNuevo;

    public byte[] ultAudioDataTrans;
    /**
     * Module transition bytes from the "transModCtrl" extra. ultEstAntMC takes bytes 0 to 3 and
     * prevEstNuevoMC takes bytes 4 to 7; all are zero when the extra is missing. Only the first
     * three bytes of prevEstNuevoMC are read, as hour, minute and second.
     */
    public byte[] prevEstNuevoMC = new byte[4], ultEstAntMC = new byte[4], tsUltOcupado = new byte[3];

    /**
     * One instance of each dialog lives as long as the activity and is shown again when needed.
     * The isAdded checks before each show keep a dialog from being added twice.
     */
    public DialogFinalizar dialogofv = new DialogFinalizar();
    public DialogViaje dialogViaje = new DialogViaje();
    public DialogImprimir dialogImprimir = new DialogImprimir();
    public DialogoTokenTarifa dialogTokenTarifa = new DialogoTokenTarifa();
    public DialogPoliticas dialogPoliticas = new DialogPoliticas();
    public DialogPostulacion dialogoPostulacion = new DialogPostulacion();
    /**
     * When true, onResume dismisses an application dialog that is still open.
     */
    public static boolean postulacionResuelta = false;
    /**
     * Clock of an intermediate state change, stored as hour, minute and second bytes. A long click
     * from free to unavailable fills it. The way back from unavailable, or a negativo with trip,
     * reads it to build the previous timestamp. Null means no intermediate change is pending.
     */
    public static byte[] estIntermedio = null;
    /**
     * Unread chat count shown on the bottom-bar badge. alertaIn value 2 increments it, and
     * resetContadorMensajes sets it back to 0.
     */
    public static int countMensajes = 0;

    /**
     * Whether the car was pre-occupied, also persisted under "estuvoPreOcupado" so it survives a
     * recreation. OdometerReceiver only sends a short occupied trip back to free while it is true.
     */
    private boolean estuvoPreOcupado = false;
    public boolean velocidadOcupado = false;
    public static boolean ofreciendoViaje = false;

    /**
     * Whether the driver may work. false draws the not-enabled screen, and the observer in
     * onCreate redraws on each change. true also makes salirDialogOk report the exit through
     * SalirServicio. Reads use Boolean.TRUE.equals or Boolean.FALSE.equals, so an unset value
     * counts as neither.
     */
    public static MutableLiveData<Boolean> habilitadoSuspensionLaboral = new MutableLiveData<>();
    public static  MutableLiveData<Integer> audioplug = new MutableLiveData<>();
    public static MutableLiveData<Integer> estadoGps = new MutableLiveData<>();
    public static MutableLiveData<Integer> sensoresAsiento = new MutableLiveData<>();
    public static MutableLiveData<Integer> estadoBandera = new MutableLiveData<>();
    /**
     * Text shown in the not-enabled view. If it contains "DESDE CENTRAL", the message button is
     * disabled as well.
     */
    public static String mensajeSuspensionLaboral = "";

    /**
     * Odometer pulse count captured when the trip became occupied; encendidos_ocupado holds the
     * board power-on count from the same moment. 0 means not captured: presentarDialogoFV then
     * reloads both from preferences, and mostrarDialogoFV refuses to end an odometer trip while it
     * is still 0.
     */
    public static long odometro_ocupado = 0;
    public static int encendidos_ocupado = 0;

    /**
     * Meters from origLoc to the latest location while pre-occupied. It seeds the GPS fare
     * distance when the jump to occupied happens.
     */
    public float distPreOcup = 0;
    /**
     * Odometer pulses when pre-occupied started; 0 means none recorded. OdometerReceiver subtracts
     * it from the live count and clears it after its single check.
     */
    private long origPulsosOdometro = 0;
    public Location origLoc;

    public static int no_actualiza_posicion = 0;
    /**
     * Fare of the occupied trip, null in any other state. It is created when occupying, rebuilt in
     * onCreate from preferences, and cleared by cambiarEstadoALibre and salirDialogOk, so most
     * readers check it for null first.
     */
    public static Tarifa tarifa;
    /**
     * Epoch milliseconds of the last fare computation. mostrarTarifa uses it to skip updates less
     * than 2 seconds apart unless an update is forced.
     */
    public long tsTarifa;

    /**
     * Speeds in km/h. velocidadOdometro comes from the odometer broadcast and is -1 when the extra
     * is absent; velocidadPorGps is truncated from each location update.
     */
    public static int velocidadOdometro = 0, velocidadPorGps = 0;
    public String funcionDistancia = "", funcionEspera = "", funcionRedondeo = "";
    /**
     * esVisible chooses the fare label: 0 hides it, 1 shows the amount, and any other value shows
     * the distance. unidadAcumulacion is the wait granularity in seconds used by the chronometer
     * tick; -1 turns that chunking off.
     */
    public int esVisible = 0, unidadAcumulacion = 1;
    /**
     * Bound location service, set in onServiceConnected and cleared on disconnection. Many callers
     * read its mLocation, so code that can run before binding checks it for null.
     */
    public static LocationUpdatesService mService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads and writes in this class all go to the private "Preferencias" file, and several
        // methods reopen it before use.
        preferencias = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);

        permiteCambiarEstado = true;

        // An empty "logueo" means no session is active even though the screen was opened. The trip
        // persistence timer from PushReceiver is therefore finished and cancelled, and the exit
        // flow starts; requireNonNull throws if that timer is not set. onCreate does not return
        // here and goes on reading the extras.
        if(preferencias.getString("logueo","").equals("")) {
            Toast.makeText(this, "No es posible aceptar un viaje si no está en servicio.", Toast.LENGTH_LONG).show();
            Objects.requireNonNull(PushReceiver.Companion.getTmrPersistencia()).onFinish();
            PushReceiver.Companion.getTmrPersistencia().cancel();
            salirDialogOk();
        }

        // Each activity gets a fresh handler. Clearing pulsosValidos means that occupying through
        // the module must wait for new valid pulses.
        audioDataHandler = new AudioDataHandler(this);
        AudioDataHandler.pulsosValidos = false;
        locationReceiver = new LocationReceiver();

        // Start listening for push notifications
        Pushy.listen(this);
        setContentView(R.layout.activity_principal);

        // The session arrives in the launching intent's extras, which are read without null
        // checks, so the intent must carry all of these keys.
        idChofer = getIntent().getExtras().getInt("pIdChofer");
        chofer = getIntent().getExtras().getString("pNombre");
        movil = getIntent().getExtras().getString("pMovil");
        nroMovilInterno = getIntent().getExtras().getString("nMovil");
        idMovil = getIntent().getExtras().getInt("pIdMovil");

        mOcup = getIntent().getExtras().getInt("mOcup");
        mControl = getIntent().getExtras().getInt("mControl");
        // The extra packs two switches: the low bit becomes verProtMC and the high bit becomes
        // velocidadOcupado. For example, 2 gives verProtMC 0 with velocidadOcupado true, and 3
        // turns both on. A value outside 0 to 3 leaves verProtMC at its previous static value and
        // velocidadOcupado false.
        int valor = getIntent().getExtras().getInt("verProtMC");
        switch (valor) {
            case 0:
                verProtMC = 0;
                velocidadOcupado = false;
                break;
            case 1:
                verProtMC = 1;
                velocidadOcupado = false;
                break;
            case 2:
                verProtMC = 0;
                velocidadOcupado = true;
                break;
            case 3:
                verProtMC = 1;
                velocidadOcupado = true;
        }
        cteOdometro = getIntent().getExtras().getInt("cteOdometro");
        numSerieHabPA = getIntent().getExtras().getByteArray("numSerieHab");
        funcionDistancia = getIntent().getExtras().getString("funcionDistancia");
        funcionEspera = getIntent().getExtras().getString("funcionEspera");
        funcionRedondeo =getIntent().getExtras().getString("funcionRedondeo");
        esVisible = getIntent().getExtras().getInt("esVisible");
        unidadAcumulacion = getIntent().getExtras().getInt("unidadAcumulacion");

        // This initial value decides, a few lines below, whether the restored state is reported or
        // only drawn.
        habilitadoSuspensionLaboral.setValue(getIntent().getExtras().getBoolean("mHabilitado"));
        mensajeSuspensionLaboral = getIntent().getExtras().getString("mensajeSuspensionLaboral");

        // The state comes from preferences, not from the static field, so a recreated activity
        // resumes where GuardarEstadoPreferencias left it, and defaults to free.
        idEstadoActual = preferencias.getInt("estado",EST_LIBRE);
        cfg = (Configuraciones) getIntent().getExtras().getSerializable("configuraciones");
        NO_DISPONIBLE_AL_OCUPAR = cfg.getNO_DISPONIBLE_AL_OCUPAR();

        // Starts from the current time and, when module bytes are present, replaces the clock with
        // bytes 4, 5 and 6. For example, bytes 14, 5 and 30 give today's date at 14:05:30.
        Date tsEstAnt = Calendar.getInstance().getTime();
        byte[] transModCtrl = getIntent().getExtras().getByteArray("transModCtrl");
        if (transModCtrl != null) {
            tsEstAnt.setHours(transModCtrl[4]);
            tsEstAnt.setMinutes(transModCtrl[5]);
            tsEstAnt.setSeconds(transModCtrl[6]);
        }
        tsEstadoNuevo = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
        tsEstadoAnterior = tsEstadoNuevo;

        // The tariff functions and identifiers are copied to preferences so that mostrarTarifa can
        // refill an empty fare function from them. The predefined messages are cleared on every
        // start.
        SharedPreferences.Editor PrefEditor = preferencias.edit();
        PrefEditor.putString("funcion_distancia",funcionDistancia);
        PrefEditor.putString("funcion_espera",funcionEspera);
        PrefEditor.putString("funcion_redondeo", funcionRedondeo);
        PrefEditor.putInt("es_visible", esVisible);
        PrefEditor.putString("pIdMovil", String.valueOf(idMovil));
        PrefEditor.putString("pIdChofer", String.valueOf(idChofer));
        PrefEditor.putString("pNombre", chofer);
        PrefEditor.putString("mensajesPredefinidos", "");
        // On the very first start, the ticket counter is set to 0 and an app-start event is sent.
        // The flag change is applied together with the other values below.
        if (preferencias.getBoolean("primeruso", true)) {
            PrefEditor.putBoolean("primeruso", false);
            PrefEditor.putInt("nroTicket", 0);
            String tsEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
            GrabarEvento grabarEvento = new GrabarEvento(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_INICIO_APP, tsEvento, this, null);
            grabarEvento.execute();
        }
        PrefEditor.apply();

        // Blink animation used by the notice that alertaIn value 3 shows.
        Animation parpadear = AnimationUtils.loadAnimation(this, R.anim.parpadeo);

        direccionViaje = preferencias.getString("direccion", "");
        comentarioViaje = preferencias.getString("comentarios", "");
        ticketFVAutomatico = preferencias.getBoolean("ticketFVAuto",false);

        estuvoPreOcupado = preferencias.getBoolean("estuvoPreOcupado", false);

        // Rebuilds an interrupted occupied trip. "recorrido" holds the distance as raw double
        // bits. "modo_recorrido" selects an odometer fare; any other stored value, including the
        // -1 written when a trip is hidden, gives a GPS fare.
        if(idEstadoActual==EST_OCUPADO){
            tarifa = new Tarifa(Double.longBitsToDouble(preferencias.getLong("recorrido", 0)),
                    (preferencias.getInt("modo_recorrido", 0) == Tarifa.TARIFA_ODOMETRO) ? Tarifa.TARIFA_ODOMETRO : Tarifa.TARIFA_GPS);

            // The distance that LocationReceiver saves on each update ("distOcupado") wins only
            // when it is larger than the restored "recorrido". Example: 1200 m restored and 1500 m
            // saved gives 1500 m, the fare functions saved with the "1" suffix, and an event whose
            // message reads "1.50 Kms".
            boolean recuperaDistOcupado = preferencias.getBoolean("saveDistOcupado", false) && tarifa.totaldist < Double.longBitsToDouble(preferencias.getLong("distOcupado", 0));
            if (recuperaDistOcupado) {
                tarifa.setFuncionDistancia(preferencias.getString("funcion_distancia1", ""));
                tarifa.setFuncionEspera(preferencias.getString("funcion_espera1", ""));
                tarifa.setFuncionRedondeo(preferencias.getString("funcion_redondeo1", ""));
                tarifa.totaldist = Double.longBitsToDouble(preferencias.getLong("distOcupado", 0));
            } else {
                tarifa.setFuncionDistancia(funcionDistancia);
                tarifa.setFuncionEspera(funcionEspera);
                tarifa.setFuncionRedondeo(funcionRedondeo);
            }
            tarifa.setEsVisible(esVisible);
            tarifa.setUnidadAcumulacion(unidadAcumulacion);

            // After the event the saved distance is zeroed, so the same recovery is reported only
            // once.
            if (recuperaDistOcupado) {
                tarifa.totaldist = Double.longBitsToDouble(preferencias.getLong("distOcupado", 0));
                String tiempoEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
                GrabarEventoMensaje grabarEventoMensaje = new GrabarEventoMensaje(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_PERDIDA_RECORRIDO,tiempoEvento, String.format("%.2f", tarifa.totaldist/1000)+" Kms", this, null);
                grabarEventoMensaje.execute();
                preferencias.edit().putLong("distOcupado", 0).apply();
            }

            // The odometer counters are restored only for odometer fares with module control,
            // since only those fares read them.
            if(verProtMC >= CONTROL_SENSORES_ASIENTO && tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO) {
                AudioDataHandler.odometro_pulsos = preferencias.getLong("pulsos_odometro", 0);
                odometro_ocupado = preferencias.getLong("odometro_ocupado", 0);
                encendidos_ocupado = preferencias.getInt("encendidos_ocupado", 0);
            }
        }

        // The database version comes from a string resource and is parsed as an int, so that
        // resource must hold a number.
        bdd = new BaseDeDatos(this, getResources().getString(R.string.DB_nombre), null, Integer.parseInt(getResources().getString(R.string.DB_version)));
        // Views must be found before the listeners are attached and before the first redraw below,
        // which uses them.
        findViews();
        setEvents();

        // Bytes 0 to 3 and 4 to 7 of the module transition. Without the extra all are 0, so a
        // later long click from free to unavailable builds the previous timestamp as midnight
        // today.
        ultEstAntMC[0] = (transModCtrl != null) ? transModCtrl[0] : (byte) 0;
        ultEstAntMC[1] = (transModCtrl != null) ? transModCtrl[1] : (byte) 0;
        ultEstAntMC[2] = (transModCtrl != null) ? transModCtrl[2] : (byte) 0;
        ultEstAntMC[3] = (transModCtrl != null) ? transModCtrl[3] : (byte) 0;
        prevEstNuevoMC[0] = (transModCtrl != null) ? transModCtrl[4] : (byte) 0;
        prevEstNuevoMC[1] = (transModCtrl != null) ? transModCtrl[5] : (byte) 0;
        prevEstNuevoMC[2] = (transModCtrl != null) ? transModCtrl[6] : (byte) 0;
        prevEstNuevoMC[3] = (transModCtrl != null) ? transModCtrl[7] : (byte) 0;

        // When the driver is enabled, the restored state goes to CambiarEstado without
        // notification. A free state still takes its free branch, which reports the change to the
        // server or queues it; other states are only redrawn. When the driver is not enabled, only
        // the screen is drawn, which gives the not-enabled view.
        if (Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue()))
            CambiarEstado(false, false);
        else
            cambiarUIEstado();

        // Look for location and storage permissions
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request is made only when none of the four permissions is granted, and onCreate
            // then returns. That run therefore sets up no service connection, location receiver,
            // alarm, plug receivers, LiveData observers or odometer receiver, and onStart skips
            // binding because mServiceConnection stays null.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    100);
            return;
        } else {
            // The connection is only created here; binding happens in onStart and unbinding in
            // onStop. As soon as the service connects it is asked for location updates.
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
                    mService = binder.getService();
                    mBound = true;
                    mService.requestLocationUpdates();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    mService = null;
                    mBound = false;
                }
            };
            // Starting the service as well as binding it keeps it running between onStop and
            // onStart. Locations then come back through the local broadcast action registered
            // next.
            startService(new Intent(this, LocationUpdatesService.class));
            LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter("com.ixtedex.geodac.conductores.locationupdateservice.broadcast"));
            serverbroadcast.SetContext(getApplicationContext());
            serverbroadcast.ProgramarAlarma(10 * 500);
        }

        // Plug changes arrive on the local broadcast action of AudioPlugDetection and are handled
        // by AudioPlugDetReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(audioPlugReceiver, new IntentFilter(AudioPlugDetection.Companion.getACTION()));

        // The control module is in use with automatic occupation, or with manual occupation when
        // mControl is at least 1. Only then is the audio input rebuilt and the system headset-plug
        // broadcast watched.
        if (mOcup == OCUPACION_AUTO || (mOcup == OCUPACION_MANUAL && mControl >= 1)) {

            if (mOcup == OCUPACION_AUTO) {
                // With automatic occupation, the end-of-trip dialog cannot be dismissed without
                // choosing an answer.
                dialogofv.setCancelable(false);
            }
            // The audio input left by the login screen is replaced by one tied to this activity,
            // and the validity controller receives this context plus the driver and vehicle ids.
            if (LoginActivity.audioInput != null && !actVisible) {
                LoginActivity.audioInput.stop();
                LoginActivity.audioInput = null;
                LoginActivity.audioInput = new AudioInput(this); // Se vuelve a inicializar el objeto.
                ControlValidezAudioData.Companion.set(this);
                ControlValidezAudioData.Companion.setAditionalData(idChofer.toString(), idMovil.toString());
            }
            IntentFilter filtro = new IntentFilter();
            // The detector is registered for the system headset-plug action; onDestroy unregisters
            // it whenever it was created.
            audioPlugDetection2 = new AudioPlugDetection(idChofer.toString(), idMovil.toString(), this);
            filtro.addAction(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(audioPlugDetection2 ,filtro);
        } else if (LoginActivity.audioInput != null && !actVisible) {
            // Without module use, the login audio input is simply stopped and dropped.
            LoginActivity.audioInput.stop();
            LoginActivity.audioInput = null;
        }


        // Any change of the enabled flag, including a later post, redraws the whole screen.
        habilitadoSuspensionLaboral.observe(this, new Observer<Boolean>() {
            @Override public void onChanged(Boolean habilitado) {
            cambiarUIEstado();
            }
        });

        // Plug icon colours: 1 red, 2 yellow, 3 green. The value 0 is set before observing, so the
        // first delivery leaves the icon unchanged.
        audioplug.setValue(0);
        audioplug.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                ImageView icoaudioplug = findViewById(R.id.drawer_plug);
                switch (valor) {
                    case 0 -> { }
                    case 1 -> icoaudioplug.setColorFilter(getResources().getColor(R.color.maker_rojo));
                    case 2 -> icoaudioplug.setColorFilter(getResources().getColor(R.color.amarillo2));
                    case 3 -> icoaudioplug.setColorFilter(getResources().getColor(R.color.maker_verde));
                }
            }
        });
        // The GPS icon uses a different order: 1 green, 2 red, 3 yellow. No initial value is set
        // here, so nothing is delivered until a value is posted.
        estadoGps.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                ImageView icogps = findViewById(R.id.drawer_gps);
                switch (valor) {
                    case 0 -> { }
                    case 1 -> icogps.setColorFilter(getResources().getColor(R.color.maker_verde));
                    case 2 -> icogps.setColorFilter(getResources().getColor(R.color.maker_rojo));
                    case 3 -> icogps.setColorFilter(getResources().getColor(R.color.amarillo2));
                }
            }
        });

        // Seat-sensor icon, hidden with automatic occupation: 1 dark grey, 2 green, 3 red, 4
        // orange.
        sensoresAsiento.setValue(0);
        sensoresAsiento.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                ImageView icosensores = findViewById(R.id.drawer_sens);
                if(mOcup == OCUPACION_AUTO) icosensores.setVisibility(View.GONE);
                switch (valor) {
                    case 0 -> { }
                    case 1 -> icosensores.setColorFilter(getResources().getColor(R.color.maker_grisoscuro));
                    case 2 -> icosensores.setColorFilter(getResources().getColor(R.color.maker_verde));
                    case 3 -> icosensores.setColorFilter(getResources().getColor(R.color.maker_rojo));
                    case 4 -> icosensores.setColorFilter(getResources().getColor(R.color.maker_naranja));
                }
            }
        });
        // Flag icon, hidden with manual occupation: 1 red, 2 yellow, 3 green.
        estadoBandera.setValue(0);
        estadoBandera.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                ImageView icobandera = findViewById(R.id.drawer_band);
                if(mOcup == OCUPACION_MANUAL) icobandera.setVisibility(View.GONE);
                switch (valor) {
                    case 0 -> { }
                    case 1 -> icobandera.setColorFilter(getResources().getColor(R.color.maker_rojo));
                    case 2 -> icobandera.setColorFilter(getResources().getColor(R.color.amarillo2));
                    case 3 -> icobandera.setColorFilter(getResources().getColor(R.color.maker_verde));
                }
            }
        });
        // The keep-alive control receives this activity, starts a new keep-alive and begins
        // running; onDestroy stops it.
        PushReceiver.ControlValidezKeepAlive.Companion.set(this);
        PushReceiver.ControlValidezKeepAlive.Companion.nuevoKA();
        PushReceiver.ControlValidezKeepAlive.Companion.run();

        estadoDatos.setValue(0);
        estadoDatos.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                ImageView icodatos = findViewById(R.id.drawer_dato);
                switch (valor) {
                    case 0 -> { }
                    case 1 -> icodatos.setColorFilter(getResources().getColor(R.color.maker_verde));
                    case 2 -> icodatos.setColorFilter(getResources().getColor(R.color.amarillo2));
                    case 3 -> icodatos.setColorFilter(getResources().getColor(R.color.maker_rojo));
                }
            }
        });

        alertaIn.setValue(0);
        alertaIn.observe(this, new Observer<Integer>() {
            @Override public void onChanged(Integer valor) {
                switch (valor) {
                    case 0 -> { }
                    case 1 -> {
                        // Relies on onCreateOptionsMenu having stored menu, and on the alerts item
                        // sitting at index 1 of the inflated menu.
                        menu.getItem(1).setIcon(ContextCompat.getDrawable(PrincipalActivity.this, R.drawable.ic_alert_pend));
                    }
                    // Example: with no unread messages, the first post sets the count to 1 and the
                    // next sets it to 2. The number is written to the badge on every post.
                    case 2 -> {
                        barraInferior.getOrCreateBadge(R.id.bar_in_chat).setVisible(true);
                        if (countMensajes > 0) {
                            countMensajes += 1;
                            barraInferior.getBadge(R.id.bar_in_chat).setNumber(countMensajes);
                        } else { countMensajes = 1; }
                        barraInferior.getBadge(R.id.bar_in_chat).setNumber(countMensajes);
                    }
                    case 3 -> {
                        // Shows the blinking warning and enables the notice label. The label's
                        // click listener opens clickBtnNegativo only while the value is still 3.
                        ly_no_disp.setVisibility(View.VISIBLE);
                        ic_noDispoAdv.setVisibility(View.VISIBLE);
                        ic_noDispoAdv.startAnimation(parpadear);
                        lblNoDisponible2Viaje.setText("NEGATIVO AUTORIZADO");
                        lblNoDisponible2Viaje.setEnabled(true);
                    }
                    case 4 -> {
                        resetContadorMensajes();
                    }
                }
            }
        });

        // Odometer readings arrive through the handler's local broadcast action and update the
        // fare and the wait.
        odomReceiver = new OdometerReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(odomReceiver, new IntentFilter(AudioDataHandler.Companion.getODOM_ACTION()));
    }

    @Override protected void onStart() {
        super.onStart();

        // Bind to the service. Without permissions onCreate returned before the connection exists.
        if (mServiceConnection != null)
            bindService(new Intent(this, LocationUpdatesService.class), mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        // While this screen is started, the login screen is marked inactive; onDestroy sets it
        // back to active.
        LoginActivity.loginactive = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A push that starts an application shows the non-cancelable waiting dialog. desdeVerViaje
        // is cleared first, so the trip dialog below is not shown yet.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("resolviendoPostulacion")) {
            preferencias.edit().putBoolean("desdeVerViaje", false).apply();
            dialogoPostulacion.ctx = PrincipalActivity.this;
            dialogoPostulacion.setCancelable(false);
            dialogoPostulacion.show(getSupportFragmentManager(), "DialogPostulacion");
        }
        // When another vehicle has taken the trip, the waiting dialog plays the error animation
        // and closes itself after 3000 ms if it is still attached. This assumes the dialog's views
        // already exist.
        if (intent.getExtras() != null && intent.getExtras().getBoolean("postulacionCancelada")) {
            dialogoPostulacion.tvDialogoPostulacion.setText("El viaje fue aceptado por otro móvil.");
            dialogoPostulacion.animacion.setAnimation(R.raw.animation_error);
            dialogoPostulacion.animacion.playAnimation();
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(() -> {
                if (dialogoPostulacion!= null && dialogoPostulacion.isAdded())
                    dialogoPostulacion.dismiss();
            }, 3000);
        }

        // The flag set when a trip offer was opened is read from preferences. It is cleared at the
        // end of this method whichever branch ran.
        boolean desdeVerViaje = preferencias.getBoolean("desdeVerViaje", false);

        // An offer is shown only while free, or while occupied as a second trip. With trip the
        // screen is only redrawn, and in any other state the offer is refused.
        if ((idEstadoActual==EST_LIBRE && desdeVerViaje) || (idEstadoActual==EST_OCUPADO && desdeVerViaje)) {

            dialogViaje.ctx = this;
            // Each field prefers the extra and falls back to the "_aux" preference copy. Without
            // extras everything comes from those copies, and the comment is hidden.
            if (intent.getExtras() != null) {
                if (intent.getExtras().getString("direccion") != null)
                    dialogViaje.direccionViaje = intent.getExtras().getString("direccion");
                else
                    dialogViaje.direccionViaje = preferencias.getString("direccion_aux","");
                if (intent.getExtras().getString("direccion_cercana") != null)
                    dialogViaje.direccionCercana = intent.getExtras().getString("direccion_cercana");
                else
                    dialogViaje.direccionCercana = preferencias.getString("direccion_cercana_aux","");
                dialogViaje.domicilioAMostrar = intent.getExtras().getString("domicilio_a_mostrar");
                if (intent.getExtras().getString("comentarios") != null)
                    dialogViaje.comentariosViaje = intent.getExtras().getString("comentarios");
                else
                    dialogViaje.comentariosViaje = "";
                dialogViaje.esComentarioVisible = intent.getExtras().getBoolean("es_comentario_visible");
                if (intent.getExtras().getString("latitudViaje") != null)
                    dialogViaje.latitudViaje = intent.getExtras().getString("latitudViaje");
                else
                    dialogViaje.latitudViaje = preferencias.getString("latitudViaje_aux","");
                if (intent.getExtras().getString("longitudViaje") != null)
                    dialogViaje.longitudViaje = intent.getExtras().getString("longitudViaje");
                else
                    dialogViaje.longitudViaje = preferencias.getString("longitudViaje_aux","");
                if (intent.getExtras().getString("idMovil") != null)
                    dialogViaje.idMovil = intent.getExtras().getString("idMovil");
                else
                    dialogViaje.idMovil = preferencias.getString("idMovil_aux","");
                if (intent.getExtras().getString("idViaje") != null)
                    dialogViaje.idViaje = intent.getExtras().getString("idViaje");
                else
                    dialogViaje.idViaje = preferencias.getString("idViaje_aux","");
            }
            else {
                dialogViaje.direccionViaje = preferencias.getString("direccion_aux","");
                dialogViaje.direccionCercana = preferencias.getString("direccion_cercana_aux","");
                dialogViaje.comentariosViaje = "";
                dialogViaje.domicilioAMostrar = "";
                dialogViaje.esComentarioVisible = false;
                dialogViaje.latitudViaje = preferencias.getString("latitudViaje_aux","");
                dialogViaje.longitudViaje = preferencias.getString("longitudViaje_aux","");
                dialogViaje.idMovil = preferencias.getString("idMovil_aux","");
                dialogViaje.idViaje = preferencias.getString("idViaje_aux","");
            }
            dialogViaje.setCancelable(false);

            // Any other open dialog is closed first, so the offer appears alone on top.
            if (dialogViaje.isAdded())
                dialogViaje.dismiss();
            if (dialogImprimir.isAdded())
                dialogImprimir.dismiss();
            if (dialogTokenTarifa.isAdded())
                dialogTokenTarifa.dismiss();

            // If an application was in progress, its dialog plays the success animation. After a
            // 2-second countdown whose ticks do nothing, it is replaced by the trip dialog.
            if (dialogoPostulacion.isAdded()) {
                dialogoPostulacion.animacion.setAnimation(R.raw.animation_check_turquesa);
                dialogoPostulacion.animacion.playAnimation();
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        dialogoPostulacion.dismiss();
                        dialogViaje.show(getSupportFragmentManager(), "DialogViaje");
                    }
                }.start();
            }
            else
                dialogViaje.show(getSupportFragmentManager(), "DialogViaje");
        }
        else if (idEstadoActual==EST_CON_VIAJE && desdeVerViaje) {
            // With trip there is nothing to accept, so the screen is only redrawn.
            cambiarUIEstado();
        }
        else if (desdeVerViaje) {
            // requireNonNull throws if PushReceiver holds no persistence timer. The timer is ended
            // so the offer stops, and a refusal toast follows.
            Objects.requireNonNull(PushReceiver.Companion.getTmrPersistencia()).onFinish();
            Objects.requireNonNull(PushReceiver.Companion.getTmrPersistencia()).cancel();
            Toast errorViaje= Toast.makeText(this, (idEstadoActual == EST_OCUPADO) ? "No puede aceptar viaje en " + "OCUPADO" : "No puede aceptar viaje en " + "NO DISPONIBLE", Toast.LENGTH_LONG);
            errorViaje.show();
        }
        // Cleared on every path, so the same offer is not shown again by a later intent.
        SharedPreferences.Editor prefGuardar = preferencias.edit();
        prefGuardar.putBoolean("desdeVerViaje",false);
        prefGuardar.apply();
        // Gives the audio input a chance to restart after returning to the screen.
        ReinicioAudio();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dialogs left open while the screen was away are closed: the end-of-trip, print and token
        // dialogs always, the trip dialog only when its timer ran out, and the application dialog
        // only once it is resolved.
        if (dialogofv.isAdded())
            dialogofv.dismiss();
        if (dialogViaje.timerVencido)
            dialogViaje.dismiss();
        if (dialogImprimir.isAdded())
            dialogImprimir.dismiss();
        if (dialogTokenTarifa.isAdded())
            dialogTokenTarifa.dismiss();
        if (dialogoPostulacion.isAdded() && postulacionResuelta)
            dialogoPostulacion.dismiss();
        // Set before ReinicioAudio, which only restarts the audio while the screen is visible.
        actVisible = true;
        ReinicioAudio();
    }

    @Override
    protected void onPause() {
        actVisible = false;
        super.onPause();
        // The end-of-trip dialog's static active flag is cleared whenever the screen leaves the
        // foreground.
        DialogFinalizar.activo = false;
    }

    @Override
    protected void onStop() {
        // mBound only becomes true in onServiceConnected, so the unbind always matches a completed
        // bind.
        if (mBound) {
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The state is saved first, before the static fields are reset further down.
        GuardarEstadoPreferencias(false);
        // The pulse count at plug disconnection is kept only when none is stored yet (0) and
        // module control is on.
        if (preferencias.getLong("pulsos_al_desconectar_plug", 0) == 0 && verProtMC >= CONTROL_SENSORES_ASIENTO)
            preferencias.edit().putLong("pulsos_al_desconectar_plug", AudioDataHandler.odometro_pulsos).apply();
        // Stop receiving location updates and remove service data
        if (mService != null) {
            mService.removeLocationUpdates();
        }
        // Stop the RT socket used to maintain connection.
        stopService(new Intent(getApplicationContext(), PushySocketService.class));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        serverbroadcast.CancelarAlarma();
        serverbroadcast = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioPlugReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(audioDataHandler.getMovReceiver());
        LocalBroadcastManager.getInstance(this).unregisterReceiver(odomReceiver);
        // The audio is torn down only when the screen is not visible, and the music volume goes
        // back to the value saved by the login screen.
        if (LoginActivity.audioInput != null && !actVisible) {
            LoginActivity.audioInput.stop();
            LoginActivity.audioInput = null;
            LoginActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LoginActivity.volPrev, 0);
        }
        // Registered in onCreate with module use, whether or not an audio input is running.
        if (audioPlugDetection2 != null) unregisterReceiver(audioPlugDetection2);
        System.out.println("destroy act");
        // Static session values are reset so that a later instance starts from preferences and new
        // extras rather than from this session's values.
        idEstadoActual = 0;
        LoginActivity.numSerieDet = null;
        LoginActivity.numSerieHab = null;
        DialogFinalizar.idMovil = 0;
        DialogFinalizar.recorridoviaje = 0;

        mControl = 0;
        mOcup = 0;
        LoginActivity.modoTecnico = false;
        // The paired printer is forgotten only if the print dialog initialised it.
        if (dialogImprimir.impInit) Printooth.INSTANCE.removeCurrentPrinter();
        PushReceiver.ControlValidezKeepAlive.Companion.stop();
        LoginActivity.loginactive = true;
        // A running wait is stopped, and its end event is recorded.
        if (cronoActivo) detenerEspera(true);

        if (crono != null) crono = null;

        // Escribir en log de eventos. A configuration change recreates the screen and the service
        // session goes on.
        if (!salidaCorrecta && !isChangingConfigurations()) {
            // Evento de salida de servicio por error no previsto
            String tsEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
            // A destroy that came neither through salirDialogOk nor from a configuration change is
            // logged as a forced exit, and the normal exit flow then runs.
            GrabarEvento grabarEvento = new GrabarEvento(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_SS_FORZADA, tsEvento, this, null);
            grabarEvento.execute();

            salirDialogOk();
        }
    }

    /**
     * Complemento para guardar valores en cambios de configuración
     * */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Saves the state during a configuration change. Nothing is kept in memory, because null
        // is returned.
        GuardarEstadoPreferencias(false);
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen; the driver must exit service through the menu or the exit
        // button.
        mostrarDialogo(getResources().getString(R.string._no_puede_volver));
    }

    /**
     * Persists the state code and the automatic-ticket flag. For occupied trips it also stores the
     * odometer counters and the fare distance as raw double bits, with its mode. With ocultarViaje
     * the trip fields are blanked; because those writes come later, the odometer start ends as 0
     * and the mode as -1, which onCreate reads as a GPS fare.
     */
    private void GuardarEstadoPreferencias(boolean ocultarViaje) {
        preferencias = getSharedPreferences("Preferencias",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefGuardar = preferencias.edit();
        prefGuardar.putBoolean("ticketFVAuto",ticketFVAutomatico);
        prefGuardar.putInt("estado",idEstadoActual);
        if(idEstadoActual == EST_OCUPADO){
            prefGuardar.putLong("pulsos_odometro", AudioDataHandler.odometro_pulsos);
            prefGuardar.putLong("odometro_ocupado", odometro_ocupado);
            prefGuardar.putInt("encendidos_ocupado", encendidos_ocupado);
            if(tarifa != null){
                prefGuardar.putLong("recorrido", Double.doubleToRawLongBits(tarifa.totaldist));
                prefGuardar.putInt("modo_recorrido", tarifa.getCalcRecorrido());
            }
        }
        if(ocultarViaje){
            prefGuardar.putString("idviaje", "");
            prefGuardar.putString("NroViajeActual", "0");
            prefGuardar.putString("direccion", "");
            prefGuardar.putString("comentarios", "");
            prefGuardar.putLong("odometro_ocupado", 0);
            prefGuardar.putInt("modo_recorrido", -1);
        }
        Log.d(LOG_TAG, "GuardarEstadoPreferencias: idEstadoNuevo " + idEstadoActual);
        prefGuardar.apply();
    }

    private void findViews() {

        layoutPrincipal = findViewById(R.id.layout_ppal);
        lblDir = findViewById(R.id.ap_textviewDir);
        lblComent = findViewById(R.id.ap_textviewComent);
        lblTarifa = findViewById(R.id.ap_tarifa);
        lblNoDisponible2Viaje = findViewById(R.id.ap_no_disp_2_viaje);

        // A restored trip address is shown, and its comment is shown only together with an
        // address.
        if (!direccionViaje.equals("")) {
            lblDir.setText(direccionViaje);

            if (!comentarioViaje.equals("")) lblComent.setText(comentarioViaje);
        }
        btnLibre = findViewById(R.id.ap_button_Libre);
        btnSalir = findViewById(R.id.ap_buttonSalir);
        im_butMapa = findViewById(R.id.im_butMapa);
        borrarAlertas = findViewById(R.id.alertas_borrar);
        ic_noDispoAdv = findViewById(R.id.ic_no_disp_2_viaje);
        btnEspera = findViewById(R.id.btnEspera);
        btnOcupado = findViewById(R.id.ap_buttonOcupar);
        im_butMsg = findViewById(R.id.im_butMsg);
        btnDerecho = findViewById(R.id.ap_buttonNegativo);
        linearLayout1 = findViewById(R.id.linearLayout1);
        ly_no_disp = findViewById(R.id.ly_no_disp_2_viaje);
        pa_linearLayoutcabecera = findViewById(R.id.pa_linearLayoutcabecera);
        pa_linearTexto = findViewById(R.id.pa_linearTexto);
        alertasBar = findViewById(R.id.alert_Bar);
        cerrarBarAlerta = findViewById(R.id.alertas_x);
        noListaAlertas = findViewById(R.id.alertas_No_lista);
        barraInferior = findViewById(R.id.bottom_barrainferior);
        // The chat badge is created hidden, with a red background and white text. alertaIn shows
        // it, and resetContadorMensajes clears it.
        barraInferior.getOrCreateBadge(R.id.bar_in_chat).setBackgroundColor(getResources().getColor(R.color.maker_rojo));
        barraInferior.getBadge(R.id.bar_in_chat).setBadgeTextColor(getResources().getColor(R.color.blancoblanco));
        barraInferior.getBadge(R.id.bar_in_chat).setVisible(false);

        // Initial enabling of the right button; cambiarUIEstado sets it again for each state.
        if (idEstadoActual == EST_LIBRE || idEstadoActual == EST_NO_DISP) btnDerecho.setEnabled(false);
        else btnDerecho.setEnabled(true);


        if (mOcup == OCUPACION_MANUAL) btnOcupado.setEnabled(true);

        crono = findViewById(R.id.chronometer);
        // En modo de espera 2 se deshabilita el chronometer
        if (cfg.getMODO_ESPERA() == 2) crono.setEnabled(false);
    }

    /**
     * Starts leaving service. It clears the login mark, so an onCreate without a session exits at
     * once; marks the exit as correct for onDestroy; saves the state; and drops the fare and any
     * running wait.
     */
    public void salirDialogOk(){
        preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("logueo", "");
        editor.apply();
        salidaCorrecta = true;
        GuardarEstadoPreferencias(false);
        tarifa = null;
        if (cronoActivo) {
            detenerEspera(true);
            crono = null;
        }
        // Se anulan los valores de CálculoRecorrido
        preferencias.edit().putBoolean("saveDistOcupado", false).apply();
        preferencias.edit().putLong("distOcupado", 0).apply();
        Log.d(LOG_TAG, "Guardado Ocupado: saveDistOcupado RECU: "+preferencias.getBoolean("saveDistOcupado", false));
        // When the driver is enabled, SalirServicio reports the exit with the current pulse count
        // and ends the process in onPostExecute. Otherwise a progress dialog is shown while
        // visible, and one second later the state goes back to the previous one, location updates
        // and the push socket stop, and the process ends.
        if (Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue()))
            new PrincipalActivity.SalirServicio(idMovil, String.valueOf(AudioDataHandler.odometro_pulsos)).execute();
        else {
            ProgressDialog pd = new ProgressDialog(this);
            if (actVisible) {
                pd.setMessage(getResources().getString(R.string._dlg_saliendo_de_servicio));
                // show can throw BadTokenException once the window is gone; the exit continues
                // either way.
                try {
                    pd.show();
                } catch (WindowManager.BadTokenException e) {
                    // La ventana ya no es válida para mostrar el diálogo.
                    System.out.println("excepción por cierre asíncrono");
                }
                pd.setCancelable(false);
            }
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The previous state is restored and saved before the process ends, so the
                    // next session starts from it.
                    idEstadoActual = idEstadoAnterior;
                    GuardarEstadoPreferencias(false);
                    if (mService != null)
                        mService.removeLocationUpdates();
                    stopService(new Intent(getApplicationContext(), PushySocketService.class));
                    if (LoginActivity.audioInput != null && !actVisible) {
                        LoginActivity.audioInput.stop();
                        LoginActivity.audioInput = null;
                        LoginActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LoginActivity.volPrev, 0);
                        unregisterReceiver(audioPlugDetection2);
                    }

                    // finishAffinity closes this task's activities and System.exit(0) then ends
                    // the process, so no later code of this session runs.
                    finishAffinity();
                    if(pd.isShowing() || pd!=null) pd.dismiss();
                    System.exit(0);
                }
            }, 1000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The menu with trip reports is used only when the configuration's VE_INFORME_VIAJES is 1.
        // The inflated menu is stored for the alertaIn observer.
        if (cfg.getVE_INFORME_VIAJES() == 1)
            inflater.inflate(R.menu.menu_ppal, menu);
        else inflater.inflate(R.menu.menu_ppal_sin_viajes, menu);
        this.menu = menu;
        MenuCompat.setGroupDividerEnabled(menu, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // Manual fare and token share one dialog instance. They differ by tipo, "*C" or "*T",
            // and each takes its own time limit from the configuration.
            case R.id.tarifa_manual: {
                dialogTokenTarifa.ctx = this;
                dialogTokenTarifa.tipo = "*C";
                dialogTokenTarifa.nroMovil = String.valueOf(idMovil);
                dialogTokenTarifa.tiempoTarifa = cfg.getTIEMPO_DIALOGO_TARIFA();
                dialogTokenTarifa.show(getSupportFragmentManager(), "DialogoTokenTarifa");
                return true;
            }
            case R.id.token: {
                dialogTokenTarifa.ctx = this;
                dialogTokenTarifa.tipo = "*T";
                dialogTokenTarifa.nroMovil = String.valueOf(idMovil);
                dialogTokenTarifa.tiempoToken = cfg.getTIEMPO_DIALOGO_TOKEN();
                dialogTokenTarifa.show(getSupportFragmentManager(), "DialogoTokenTarifa");
                return true;
            }
            // Toggles the alert panel. Opening it slides it in from the right edge over 250 ms,
            // loads the alerts, shows the empty label when the list has none, and resets the menu
            // icon to the plain one.
            case R.id.alertas: {
                if (alertasBar.getVisibility() == View.GONE) {
                    alertasBar.setVisibility(View.VISIBLE);
                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    float anchoPantalla = displayMetrics.widthPixels;
                    TranslateAnimation animacion = new TranslateAnimation(anchoPantalla, 0, 0, 0);
                    animacion.setDuration(250);
                    alertasBar.startAnimation(animacion);

                    RecyclerView listaAlertas = alertasBar.findViewById(R.id.alertas_lista);
                    Alertas listAlertas = new Alertas(this, listaAlertas);
                    listAlertas.obtenerAlertas();
                    if (listAlertas.listAlertas.size() == 0)
                        noListaAlertas.setVisibility(View.VISIBLE);
                    else
                        noListaAlertas.setVisibility(View.GONE);
                    item.setIcon(R.drawable.ic_alert);
                }
                else alertasBar.setVisibility(View.GONE);
                return true;
            }
            case R.id.imprimir:{
                dialogImprimir.ctx = PrincipalActivity.this;
                dialogImprimir.setCancelable(false);
                dialogImprimir.ticketFV = cfg.getTICKET_FV();
                dialogImprimir.imprimirTotalizador = false;
                dialogImprimir.show(getSupportFragmentManager(), "DialogImprimir");
                return true;
            }
            // The three report entries open the same screen with a different "opcion" value, and
            // share the print dialog through that screen's companion.
            case R.id.InfViajes:{
                Intent intent = new Intent(this, InfViajesActivity.class);
                intent.putExtra("opcion", "Informe");
                InfViajesActivity.Companion.setDialogoImprimir(dialogImprimir);
                startActivity(intent);
                return true;
            }
            case R.id.HisLiq:{
                Intent intent = new Intent(this, InfViajesActivity.class);
                intent.putExtra("opcion","Historial");
                InfViajesActivity.Companion.setDialogoImprimir(dialogImprimir);
                startActivity(intent);
                return true;
            }
            case R.id.LiqViajes:{
                Intent intent = new Intent(this, InfViajesActivity.class);
                intent.putExtra("opcion","Liquidacion");
                InfViajesActivity.Companion.setDialogoImprimir(dialogImprimir);
                startActivity(intent);
                return true;
            }
            case R.id.acercade:{
                startActivity(new Intent(this, AcercaDe.class));
                return true;
            }
            // Same confirmation as the exit button; a positive answer runs salirDialogOk.
            case R.id.salir: {
                SalirDialogFragment sdf = new SalirDialogFragment();
                sdf.show(getFragmentManager(), "");
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Confirmation built with the framework dialog classes and shown through getFragmentManager.
     * The OK button casts the host to PrincipalActivity, so it must only be shown from this
     * screen.
     */
    public static class SalirDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("¿Desea salir de servicio?")
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                            PrincipalActivity act = ((PrincipalActivity)getActivity());
                            act.salirDialogOk();
                        }
                    })
                    .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    private void setEvents() {

        // El listener del botón Salir mostrará el DialogFragment
        btnSalir.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SalirDialogFragment sdf = new SalirDialogFragment();
                sdf.show(getFragmentManager(), "");
            }
        });

        // The map needs internet. With trip, it also receives the passenger coordinates stored for
        // the trip.
        im_butMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Funciones.hayInternet(PrincipalActivity.this)) {
                    Intent mapaIntent = new Intent(getApplicationContext(), MapaActivity.class);
                    mapaIntent.putExtra("idMovil", idMovil);
                    if (idEstadoActual == EST_CON_VIAJE) {
                        mapaIntent.putExtra("latViaje", preferencias.getString("latviaje", ""));
                        mapaIntent.putExtra("longViaje", preferencias.getString("longviaje", ""));
                    }
                    startActivity(mapaIntent);
                } else
                    mostrarDialogo(getResources().getString(R.string._dlg_sinInternet));
            }
        });

        // Short clicks only remind the driver that a long click is needed, so a single tap never
        // changes the state.
        btnEspera.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._click_largo), Toast.LENGTH_SHORT).show();
            }
        });
        btnEspera.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // With trip, this button acts as the negativo action. While occupied and with wait
                // mode other than 2, it toggles the wait by comparing its label,
                // case-insensitively, with the rest label.
                if (idEstadoActual == EST_CON_VIAJE) clickBtnNegativo();
                else {
                    if (idEstadoActual == EST_OCUPADO && (cfg.getMODO_ESPERA() != 2)) {
                        String etiquetaBtn = getResources().getString(R.string._ap_btn_descanso);
                        String btnText = btnEspera.getText().toString();
                        if (btnText.toLowerCase().equals(etiquetaBtn.toLowerCase())) comenzarEspera(true);
                        else detenerEspera(true);
                    } else {
                        Toast.makeText(PrincipalActivity.this,
                                (idEstadoActual == EST_CON_VIAJE) ? getResources().getString(R.string._ap_no_puede_descansar_con_viaje) : getResources().getString(R.string._ap_no_puede_descansar), Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });

        // Se agrega listener al botón de BAJA ("No disponible" o "Disponible" según el estado actual)
        btnDerecho.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {

                // An open trip offer is rejected and closed before any change.
                if(dialogViaje.isAdded()){
                    dialogViaje.rechazarViaje();
                    dialogViaje.dismiss();
                }
                Date tsEstAnt = Calendar.getInstance().getTime();
                // While occupied, the button toggles second-trip availability without changing the
                // state.
                if (idEstadoActual == EST_OCUPADO) {
                    if (flagNoDisp) segundoViajeDesactivado();
                    else segundoViajeActivado();
                } else {
                    // Free to unavailable: the current time goes into estIntermedio and into the
                    // new timestamp, and the previous timestamp takes today's date with the
                    // module's last clock bytes.
                    if (idEstadoActual == EST_LIBRE) {
                        estIntermedio = new byte[3];
                        estIntermedio[0] = (byte) tsEstAnt.getHours();
                        estIntermedio[1] = (byte) tsEstAnt.getMinutes();
                        estIntermedio[2] = (byte) tsEstAnt.getSeconds();
                        tsEstadoNuevo = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                        tsEstAnt.setHours(prevEstNuevoMC[0]);
                        tsEstAnt.setMinutes(prevEstNuevoMC[1]);
                        tsEstAnt.setSeconds(prevEstNuevoMC[2]);
                        tsEstadoAnterior = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                    }
                    else if (idEstadoActual == EST_NO_DISP) {
                        // Unavailable to free. With no pending intermediate, the old new timestamp
                        // becomes the previous one and the current time is stored. With one
                        // pending, its clock becomes the previous timestamp, the module clock
                        // becomes the new one, and it is cleared; an intermediate of 10:15:00 and
                        // a module clock of 09:50:20 give previous 10:15:00 and new 09:50:20.
                        if (estIntermedio == null) {
                            tsEstadoAnterior = tsEstadoNuevo;
                            estIntermedio = new byte[3];
                            estIntermedio[0] = (byte) tsEstAnt.getHours();
                            estIntermedio[1] = (byte) tsEstAnt.getMinutes();
                            estIntermedio[2] = (byte) tsEstAnt.getSeconds();
                            tsEstadoNuevo = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                        } else {
                            tsEstAnt.setHours(estIntermedio[0]);
                            tsEstAnt.setMinutes(estIntermedio[1]);
                            tsEstAnt.setSeconds(estIntermedio[2]);
                            tsEstadoAnterior = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                            tsEstAnt.setHours(prevEstNuevoMC[0]);
                            tsEstAnt.setMinutes(prevEstNuevoMC[1]);
                            tsEstAnt.setSeconds(prevEstNuevoMC[2]);
                            tsEstadoNuevo = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                            estIntermedio = null;
                        }
                    }
                    // Toggles between free and unavailable. The button stays disabled until the
                    // redraw. CambiarEstado(true, true) reports free through its free branch and
                    // unavailable through its notify branch.
                    idEstadoAnterior = idEstadoActual;
                    idEstadoActual = (idEstadoActual == EST_LIBRE) ? EST_NO_DISP : EST_LIBRE;
                    btnDerecho.setEnabled(false);
                    CambiarEstado(true, true);
                }
                return true;
            }
        });
        btnDerecho.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._click_largo), Toast.LENGTH_SHORT).show();
            }
        });
        btnOcupado.setOnLongClickListener(new View.OnLongClickListener() {

            public boolean onLongClick(View v) {
                // permiteCambiarEstado gates this button. It is set false here and true again
                // once the new state is drawn, the end-of-trip dialog closes or a message ends the
                // attempt.
                if (!permiteCambiarEstado) noPermiteCambiarEstado();
                else {
                    // Set false before the checks, so a second long click during the attempt gets
                    // the refusal toast. The refusals below that show a dialog go through
                    // mostrarDialogo, which sets it true again.
                    permiteCambiarEstado = false;
                    // A trip with an odometer fare cannot change state while the module is
                    // unplugged.
                    if ((tarifa != null) && (tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO) && !AudioPlugDetection.audioPlugConnected) {
                        mostrarDialogo("Debe conectar el Módulo de Control para realizar esta acción.");
                        return (true);
                    }
                    if (idEstadoActual == EST_LIBRE || idEstadoActual == EST_OCUPADO || idEstadoActual == EST_CON_VIAJE) {
                        idEstadoAnterior = idEstadoActual;
                        // Ocupar directamente
                        if (idEstadoActual == EST_LIBRE || idEstadoActual == EST_CON_VIAJE) {
                            // From free or with trip: with module control and the plug connected,
                            // occupying needs valid pulses and gives an odometer fare. Otherwise
                            // it needs a location from the service and gives a GPS fare that
                            // starts there. When neither holds, a dialog explains why and
                            // idEstadoActual is not changed.
                            if (verProtMC >= CONTROL_SENSORES_ASIENTO && AudioPlugDetection.audioPlugConnected) {
                                if (AudioDataHandler.pulsosValidos) {   // Controlar la validez de los pulsos para ocupar automáticamente
                                    idEstadoActual = EST_OCUPADO;
                                    tarifa = new Tarifa(Tarifa.TARIFA_ODOMETRO);
                                } else mostrarDialogo(getResources().getString(R.string._btn_ocupar_error));
                            } else {
                                if (mService != null && mService.mLocation!=null) {
                                    idEstadoActual = EST_OCUPADO;
                                    tarifa = new Tarifa(Tarifa.TARIFA_GPS);
                                    tarifa.SetInitialLoc(mService.mLocation);
                                } else {
                                    mostrarDialogo("No es posible ocupar en este momento. \nPor favor, revise su configuración de GPS y reinicie la aplicación.");
                                }
                            }
                        } else {
                            // Occupied: the end-of-trip dialog opens unless the offline trip count
                            // equals the limit of 4, in which case the change is refused.
                            if (DialogFinalizar.cantViajesSinConexion != LIMITE_VIAJES_SIN_CONEXION) {
                                if (!dialogofv.isAdded()) mostrarDialogoFV();
                                return (true);
                            }
                            mostrarDialogo(getString(R.string._dlg_no_se_cambio_estado));
                            return (true);
                        }
                        // Runs with whatever state idEstadoActual now holds, and reports it or
                        // queues it.
                        CambiarEstado(true, true);
                    } else
                        Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._ap_no_puede_ocupar), Toast.LENGTH_SHORT).show();
                }
                return (true);
            }
        });


        // A short click goes straight to mostrarDialogoFV, which proceeds only while occupied and
        // otherwise hints at the long click.
        btnOcupado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!permiteCambiarEstado) noPermiteCambiarEstado();
                else if (!dialogofv.isAdded()) mostrarDialogoFV();
            }
        });

        im_butMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Messaging needs internet, and the policies dialog comes first until
                // "aceptoTerminos" is stored.
                if(Funciones.hayInternet(PrincipalActivity.this)){
                    if(!preferencias.getBoolean("aceptoTerminos", false)){
                        mostrarDialogoTerminos(nroMovilInterno);
                    }else {
                        Intent intent = new Intent(getApplicationContext(), Mensajeria.class);
                        intent.putExtra("nroMovil", nroMovilInterno);
                        startActivity(intent);
                    }
                }
                else mostrarDialogo(getResources().getString(R.string._dlg_sinInternet));
            }
        });


        // Tapping the running chronometer ends the wait and records its event.
        crono.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { detenerEspera(true); }
        });

        crono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            public void onChronometerTick(Chronometer chronometer) {
                // Each tick, about once a second, computes the stretch since the last mark.
                // Without a fare, with unit -1, or in any mode other than 2, the whole stretch is
                // added to "espera_acumulada" and the mark restarts.
                tramoEspera = SystemClock.elapsedRealtime() - tiempoInicioEspera + tiempoEnDialogoFV;

                if ((tarifa == null) || (tarifa.getUnidadAcumulacion() == -1) || (cfg.getMODO_ESPERA() != 2)) {
                        preferencias.edit().putLong("espera_acumulada", preferencias.getLong("espera_acumulada", 0) + tramoEspera).apply();
                        tramoEspera = 0;
                        tiempoInicioEspera = SystemClock.elapsedRealtime();
                        tiempoEnDialogoFV = 0;
                }
                else {
                    // Se acumula la espera en múltiplos de la unidad de acumulación
                    if (tramoEspera >= 1000L * tarifa.getUnidadAcumulacion()) {
                        // Mode 2 banks only whole multiples of the unit and carries the remainder
                        // by moving the mark back. Example: a 10 s unit and a 23 400 ms stretch
                        // give seg 20, so 20 000 ms are added and the mark is set 3 400 ms in the
                        // past.
                        int seg = (int) (tramoEspera/(1000L*tarifa.getUnidadAcumulacion())) * tarifa.getUnidadAcumulacion();
                        SharedPreferences.Editor PrefEditor = preferencias.edit();
                        long esperaAcum = preferencias.getLong("espera_acumulada", 0) + (seg * 1000L);
                        PrefEditor.putLong("espera_acumulada", esperaAcum).apply();
                        tiempoInicioEspera = SystemClock.elapsedRealtime() - (tramoEspera - (seg * 1000L));
                        tramoEspera = 0;
                        tiempoEnDialogoFV = 0;
                    }
                }
            }
        });
        cerrarBarAlerta.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { alertasBar.setVisibility(View.GONE); } });
        // Tapping anywhere on the main layout closes an open alert panel.
        layoutPrincipal.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { if (alertasBar.getVisibility() == View.VISIBLE) alertasBar.setVisibility(View.GONE); }
        });
        // After confirmation, deletes every stored alert and closes the panel.
        borrarAlertas.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
                builder.setTitle(R.string._via_vacio)
                        .setMessage("¿Desea eliminar todas las alertas?")
                        .setCancelable(true)
                        .setNegativeButton(R.string._no, null)
                        .setPositiveButton(R.string._si, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                bdd.eliminarAlertas();
                                alertasBar.setVisibility(View.GONE);
                            }
                        });
                AlertDialog alerta = builder.create();
                alerta.show();
            }
        });
        lblNoDisponible2Viaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alertaIn.getValue() == 3)
                    clickBtnNegativo();
            }
        });

        // The bottom bar repeats the map and messaging actions, and the chat entry clears the
        // badge first. The trips entry needs postulations enabled, no open offer, internet and a
        // location from the service.
        barraInferior.setOnItemSelectedListener( item -> {
            if (item.getItemId() == R.id.bar_in_mapa) {
                if (Funciones.hayInternet(PrincipalActivity.this)) {
                    Intent mapaIntent = new Intent(getApplicationContext(), MapaActivity.class);
                    mapaIntent.putExtra("idMovil", idMovil);
                    if (idEstadoActual == EST_CON_VIAJE) {
                        mapaIntent.putExtra("latViaje", preferencias.getString("latviaje", ""));
                        mapaIntent.putExtra("longViaje", preferencias.getString("longviaje", ""));
                    }
                    startActivity(mapaIntent);
                } else
                    mostrarDialogo(getResources().getString(R.string._dlg_sinInternet));
            } else if (item.getItemId() == R.id.bar_in_chat) {
                resetContadorMensajes();
                if (Funciones.hayInternet(PrincipalActivity.this)) {
                    if (!preferencias.getBoolean("aceptoTerminos", false)) {
                        mostrarDialogoTerminos(nroMovilInterno);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), Mensajeria.class);
                        intent.putExtra("nroMovil", nroMovilInterno);
                        startActivity(intent);
                    }
                } else
                    mostrarDialogo(getResources().getString(R.string._dlg_sinInternet));
            } else if (item.getItemId() == R.id.bar_in_viajes) {
                if ((cfg.getUTILIZA_POSTULACIONES() != 0) && !dialogViaje.isAdded()) {
                    if (Funciones.hayInternet(PrincipalActivity.this) && (mService != null && mService.mLocation!=null)) {
                        Intent postulacionIntent = new Intent(getApplicationContext(), ViajesDemorados.class);
                        postulacionIntent.putExtra("nroMovil", nroMovilInterno);
                        startActivity(postulacionIntent);
                    } else mostrarDialogo(getResources().getString(R.string._dlg_sinInternet));
                } else mostrarDialogo("No es posible mostrar los viajes.");
            }
            return true;
        });
    }
    /**
     * Stops the button's animation and asks for confirmation. The answer only acts with trip; any
     * other state gets a toast.
     */
    public void clickBtnNegativo(){
        btnEspera.clearAnimation();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string._via_vacio);

        builder.setMessage(R.string._btn_negativo)
                .setCancelable(false)
                .setNegativeButton(R.string._no, null)
                .setPositiveButton(R.string._si, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        lblNoDisponible2Viaje.setEnabled(false);
                        ic_noDispoAdv.setVisibility(View.GONE);

                        if(idEstadoActual == EST_CON_VIAJE){
                            // With a pending intermediate change, its clock becomes the previous
                            // timestamp, and the current time becomes both the new timestamp and
                            // the new intermediate.
                            if (estIntermedio != null) {
                                Date tsEstAnt = Calendar.getInstance().getTime();
                                tsEstAnt.setHours(estIntermedio[0]);
                                tsEstAnt.setMinutes(estIntermedio[1]);
                                tsEstAnt.setSeconds(estIntermedio[2]);
                                tsEstadoAnterior = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                                tsEstAnt = Calendar.getInstance().getTime();
                                estIntermedio[0] = (byte) tsEstAnt.getHours();
                                estIntermedio[1] = (byte) tsEstAnt.getMinutes();
                                estIntermedio[2] = (byte) tsEstAnt.getSeconds();
                                tsEstadoNuevo = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(tsEstAnt);
                            }
                            // Returns to free through the free branch of CambiarEstado, which
                            // reports the change or queues it.
                            idEstadoAnterior = idEstadoActual;
                            idEstadoActual = EST_LIBRE;
                            btnDerecho.setEnabled(false);
                            CambiarEstado(true, true);
                        } else
                            Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._ap_no_puede_poner_negativo), Toast.LENGTH_SHORT).show();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }
    public void noPermiteCambiarEstado(){
        Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._ap_no_puede_cambiar_estado), Toast.LENGTH_SHORT).show();
    }
    public void mostrarDialogoTerminos(String nroMovil){
        dialogPoliticas.ctx = PrincipalActivity.this;
        dialogPoliticas.nroMovilInterno = nroMovil;
        dialogPoliticas.show(getSupportFragmentManager(), "DialogoPoliticas");
    }
    private void mostrarDialogoFV(){
        // Offline, and with at least the limit of trips already closed offline, nothing changes.
        if (!Funciones.hayConexion(PrincipalActivity.this) && DialogFinalizar.cantViajesSinConexion >= LIMITE_VIAJES_SIN_CONEXION)
            mostrarDialogo(getString(R.string._dlg_no_se_cambio_estado));
        else {
            // Only occupied leads on to the end-of-trip dialog. Free and with trip get the
            // long-click hint, and other states are ignored. idEstadoAnterior is overwritten in
            // all three accepted states.
            if (idEstadoActual == EST_LIBRE || idEstadoActual == EST_OCUPADO || idEstadoActual == EST_CON_VIAJE) {
                idEstadoAnterior = idEstadoActual;
                if (idEstadoAnterior == EST_OCUPADO) {
                    // An odometer trip needs valid pulses and a captured start count, and a GPS
                    // trip under app tariff needs at least one computed fare.
                    if (tarifa != null && tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO && (!AudioDataHandler.pulsosValidos || odometro_ocupado == 0)) {
                        mostrarDialogo(getResources().getString(R.string._btn_finalizar_error_recorrido));
                    } else if ((tarifa != null) && (tarifa.getCalcRecorrido() == Tarifa.TARIFA_GPS) && (cfg.getMODO_TARIFA() == TARIFA_APP) && (tarifaValida == false))
                        mostrarDialogo(getResources().getString(R.string._btn_finalizar_error_recorrido));
                    else {
                        // With free as the new state, occupied as the previous one and viaReceptor
                        // true, CambiarEstado takes its first branch and opens presentarDialogoFV.
                        idEstadoActual = EST_LIBRE;
                        CambiarEstado(true, true);
                    }
                } else Toast.makeText(PrincipalActivity.this, getResources().getString(R.string._click_largo), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears and hides the chat badge and zeroes the counter that alertaIn value 2 increments.
     */
    public void resetContadorMensajes(){
        barraInferior.getOrCreateBadge(R.id.bar_in_chat).clearNumber();
        barraInferior.getOrCreateBadge(R.id.bar_in_chat).setVisible(false);
        countMensajes = 0;
    }

    public void presentarDialogoFV() {
        // The vehicle, the fare, the occupation mode and this activity go to DialogFinalizar
        // through its static fields before it is shown.
        DialogFinalizar.idMovil = idMovil;
        // For odometer fares, the distance is computed from the start count, the current count and
        // the board power-on count. A start count of 0 is first reloaded from preferences.
        if (tarifa != null && tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO) {
            if (odometro_ocupado == 0) {
                SharedPreferences prefs_ocupado = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                odometro_ocupado = prefs_ocupado.getLong("odometro_ocupado", 0);
                encendidos_ocupado = prefs_ocupado.getInt("encendidos_ocupado", 0);
            }
            tarifa.getDistanciaRecorrida(odometro_ocupado, AudioDataHandler.odometro_pulsos, AudioDataHandler.encendidos_placa);
        }
        DialogFinalizar.tarifa = tarifa;
        DialogFinalizar.mOcup = mOcup;
        DialogFinalizar.ppalAct = this;

        DialogFinalizar.inter = new DialogFinalizar.DialogFinalizarListener() {
            @Override
            public void onFinish(boolean estado) {
                // true means the trip was closed. The banked wait is cleared and a running wait is
                // stopped without an event.
                if (estado) {
                    SharedPreferences.Editor PrefEditor = preferencias.edit();
                    PrefEditor.putLong("espera_acumulada", 0).apply();
                    PrefEditor.putInt("espera_activa", 0).apply();
                    if (cronoActivo) { detenerEspera(false); }
                    // Si hay un segundo viaje, pasa a ser el viaje actual.
                    if (!preferencias.getString("direccion2", "").equals("") && !preferencias.getString("direccion2", "").isEmpty()) {
                        // A stored second trip becomes the current one, and the state moves to
                        // with trip and is reported. Otherwise the screen returns to free.
                        pasarSegundoViajeAPrimerViaje();
                        lblDir.setText(preferencias.getString("direccion", ""));
                        lblComent.setText(preferencias.getString("comentarios", ""));
                        idEstadoActual = EST_CON_VIAJE;
                        CambiarEstado(true, false);
                        cambiarUIEstado();
                    } else {
                        cambiarEstadoALibre();
                    }
                    // Automatic ticket: with a paired printer the text prints directly. Otherwise,
                    // or on any exception, the print dialog opens with help.
                    if (preferencias.getBoolean("ticketFVAuto", false) && idEstadoAnterior != 0) {
                        dialogImprimir.ctx = PrincipalActivity.this;
                        dialogImprimir.setCancelable(false);
                        dialogImprimir.ticketFV = cfg.getTICKET_FV();
                        dialogImprimir.impAuto = true;

                        try {
                            dialogImprimir.onCreateDialog();
                            if (Printooth.INSTANCE.hasPairedPrinter()) {
                                dialogImprimir.imprimirTexto();
                            } else {
                                dialogImprimir.mostrarAyuda = true;
                                dialogImprimir.show(getSupportFragmentManager(), "DialogImprimir");
                            }
                        } catch (Exception e) {
                            dialogImprimir.mostrarAyuda = true;
                            dialogImprimir.show(getSupportFragmentManager(), "DialogImprimir");
                        }
                    }
                }
                else {
                    // Cancelled: the previous state returns, the button gate reopens and the fare
                    // is recomputed at once.
                    idEstadoActual = idEstadoAnterior;
                    permiteCambiarEstado = true;
                    mostrarTarifa(true); // Se recalcula la tarifa al volver de DialogFV
                }
            }
        };

        // Shown only when not already attached and the screen is visible. An IllegalStateException
        // from show is ignored.
        if (!dialogofv.isAdded() && PrincipalActivity.actVisible) {
            try {
                dialogofv.ctx = this;
                dialogofv.show(getSupportFragmentManager(), "FVDialog");
            } catch (IllegalStateException e) {
            }
            // Manual occupation enables the dialog's button, and odometer fares also drop the
            // pre-occupied start count.
            if (mOcup == OCUPACION_MANUAL) dialogofv.setButtonEnable(true);
            // Se resetea el valor inicial de pulsos del odómetro.
            if (tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO && origPulsosOdometro != 0)
                origPulsosOdometro = 0;
        }
    }
    public void CambiarEstado(Boolean notificar, boolean viaReceptor) {
        // Central transition step, run after idEstadoActual and idEstadoAnterior are set.
        // Automatic occupation uses the module-derived timestamps; manual occupation uses the
        // current time as new and an empty previous timestamp.
        String tsEstadoNuevo = (mOcup == OCUPACION_AUTO) ? PrincipalActivity.tsEstadoNuevo : new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String tsEstadoAnterior = (mOcup == OCUPACION_AUTO) ? PrincipalActivity.tsEstadoAnterior : "";
        String tsEvento = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
        // With trip under automatic occupation, the event time is taken ten milliseconds later
        // than the current time.
        if (idEstadoActual == EST_CON_VIAJE && mOcup == OCUPACION_AUTO) {
            tsEvento = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTimeInMillis()+10);
        }
        // The same record is either sent or queued. Latitude and longitude start at 0 and are
        // filled in only when the record is queued.
        CambioEstado cambioEstado = new CambioEstado(idMovil, idEstadoActual, tsEstadoNuevo, idEstadoAnterior, tsEstadoAnterior, tsEvento, 0,0);

        // With module control, the odometer start, current count and power-ons go along as extra
        // detail, plus the fare distances when a fare exists.
        String detAdic = "";
        if (verProtMC >= CONTROL_SENSORES_ASIENTO){
            detAdic = "O: " + odometro_ocupado + " A: " + AudioDataHandler.odometro_pulsos + " Enc: " + AudioDataHandler.encendidos_placa;
            if(tarifa != null) detAdic = detAdic + " TotalDist: " + tarifa.totaldist + " PrevTotalDist: " + tarifa.prevTotalDist;
        }
        // Free reached from occupied through a user or receiver action sends nothing here; the
        // end-of-trip dialog's listener decides what follows.
        if (idEstadoActual == EST_LIBRE && viaReceptor && idEstadoAnterior == EST_OCUPADO) {
            presentarDialogoFV();
        }
        else if (idEstadoActual == EST_LIBRE) {
            // Free without a second trip: online, the change goes to the server and the screen
            // turns free only on a positive answer; offline, it is queued and the screen turns
            // free at once. With a second trip, that trip is promoted and the screen is redrawn.
            if (preferencias.getString("direccion2", "").equals("")) {
                if (Funciones.hayConexion(this)) {
                    CambiarEstado c = new CambiarEstado(PrincipalActivity.this, cambioEstado, new CambiarEstado.CambiarEstadoListener() {
                        @Override
                        public void onFinish(RespuestaCambiarEstado respuesta) {
                            Log.d(LOG_TAG, "rta: " + respuesta.getRespuesta());
                            if (respuesta.getRespuesta()) {
                                cambiarEstadoALibre();
                            }
                        }
                    });
                    c.execute(idMovil.toString(), idEstadoActual.toString(), tsEstadoNuevo, idEstadoAnterior.toString(), tsEstadoAnterior, detAdic);
                } else {
                    guardarCambioEstadoEnPreferencias(cambioEstado);
                    cambiarEstadoALibre();
                }
            } else {
                pasarSegundoViajeAPrimerViaje();
                cambiarUIEstado();
            }
        }
        else if (!viaReceptor) {
            // Not via receptor: the screen is redrawn, and with trip under automatic occupation a
            // stored second trip is promoted first.
            if (idEstadoActual == EST_CON_VIAJE && mOcup == OCUPACION_AUTO) {
                pasarSegundoViajeAPrimerViaje();
            }
            cambiarUIEstado();
        }

        // Non-free states are reported when notificar asks. Online, cambiarEstadoAOcupado runs
        // after a positive answer, with the server's fare settings; offline, it runs at once with
        // none after the change is queued. Free never reaches this block, so it is reported at
        // most once per call.
        if (notificar && idEstadoActual!=EST_LIBRE) {
            if (Funciones.hayConexion(this)) {
                    CambiarEstado c = new CambiarEstado(PrincipalActivity.this, cambioEstado, new CambiarEstado.CambiarEstadoListener() {
                    @Override
                    public void onFinish(RespuestaCambiarEstado respuesta) {
                        Log.d("geo_dac", "onFinish " + respuesta.getRespuesta());
                        if (respuesta.getRespuesta())
                            cambiarEstadoAOcupado(respuesta);
                    }
                });
                c.execute(idMovil.toString(), idEstadoActual.toString(), tsEstadoNuevo, idEstadoAnterior.toString(), tsEstadoAnterior, detAdic);
            }
            else {
                guardarCambioEstadoEnPreferencias(cambioEstado);
                cambiarEstadoAOcupado(null);
            }

        }
        // With manual occupation, the Ocupar button stays enabled after any transition.
        if (mOcup == OCUPACION_MANUAL) {
            btnOcupado.setEnabled(true);
        }
    }

    /**
     * Moves "idviaje2", "direccion2", "comentarios2", "latviaje2" and "longviaje2" into the
     * current-trip keys, stores the with-trip state and empties the second set. It does nothing
     * unless tieneSegundoViaje is true.
     */
    private void pasarSegundoViajeAPrimerViaje() {
        if (tieneSegundoViaje) {
            tieneSegundoViaje = false;
            SharedPreferences.Editor prefGuardar = preferencias.edit();
            // guardar el segundo viaje en lugar del viaje actual.
            prefGuardar.putString("idviaje", preferencias.getString("idviaje2", ""));
            prefGuardar.putString("direccion", preferencias.getString("direccion2", ""));
            prefGuardar.putString("comentarios", preferencias.getString("comentarios2", ""));
            prefGuardar.putString("latviaje", preferencias.getString("latviaje2", ""));
            prefGuardar.putString("longviaje", preferencias.getString("longviaje2", ""));
            prefGuardar.putInt("estado",EST_CON_VIAJE);
            // vaciar valores de segundo viaje.
            prefGuardar.putString("direccion2", "");
            prefGuardar.putString("comentarios2", "");
            prefGuardar.putString("latviaje2", "");
            prefGuardar.putString("longviaje2", "");
            prefGuardar.putString("idviaje2", "");
            prefGuardar.putString("NroViajeActual", preferencias.getString("idviaje", ""));
            prefGuardar.apply();
        }
    }


    /**
     * Draws the free screen and clears the trip's working data: the fare and its label, any wait,
     * the odometer start, the pre-occupied flags and the saved GPS distance. It then saves the
     * state with the trip fields blanked and reopens the button gate.
     */
    public void cambiarEstadoALibre() {
        permiteCambiarEstado = true;
        lblDir.setText("");
        lblComent.setText("");

        btnLibre.setText(getResources().getString(R.string._ap_libre2));
        btnDerecho.setText(R.string._ap_btn_no_disponible);
        btnDerecho.setEnabled(true);
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
        btnLibre.setBackground(getDrawable(R.drawable.barra_estado_libre));
        btnLibre.setTextColor(getResources().getColor(R.color.blanco));
        btnOcupado.setText(getResources().getString(R.string._ap_ocupar));
        btnOcupado.setBackground(getDrawable(R.drawable.border_boton_rojo));
        btnOcupado.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_rojo)));
        btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        btnEspera.setEnabled(false);
        btnEspera.setText(getResources().getString(R.string._ap_negativo));
        ly_no_disp.setVisibility(View.GONE);
        flagNoDisp = false;
        odometro_ocupado = 0;

        lblTarifa.setVisibility(View.GONE);
        lblTarifa.setText("");
        tarifa = null;
        preferencias.edit().putLong("fecha",0).apply();
        if(cronoActivo) detenerEspera(true);
        preferencias.edit().putLong("espera_acumulada", 0).apply();
        preferencias.edit().putInt("espera_activa", 0).apply();
        GuardarEstadoPreferencias(true);
        estuvoPreOcupado = false;
        preferencias.edit().putBoolean("estuvoPreOcupado", false).apply();
        tramoEspera = 0;
        tiempoEnDialogoFV = 0;
        // Se anulan los valores de CálculoRecorrido
        preferencias.edit().putBoolean("saveDistOcupado", false).apply();
        preferencias.edit().putLong("distOcupado", 0).apply();
        if ((mOcup == OCUPACION_AUTO || verProtMC >= CONTROL_SENSORES_ASIENTO) && AudioPlugDetection.audioPlugConnected) {
            preOcupado = false;
            estuvoPreOcupado = false;
        }
    }
    /**
     * Runs after any reported non-free change, not only occupied. It redraws and stores the trip's
     * start date, time and number, using "Ocupado calle" when no trip id is stored; only the
     * occupied case builds and shows the fare.
     */
    public void cambiarEstadoAOcupado(RespuestaCambiarEstado respuesta) {

        cambiarUIEstado();

        // Occupying while already occupied starts a new fare, odometer with module control and GPS
        // otherwise, seeded with the service's current location.
        if (idEstadoActual == EST_OCUPADO && idEstadoAnterior == EST_OCUPADO) {
            tarifa = new Tarifa((verProtMC >= CONTROL_SENSORES_ASIENTO) ? Tarifa.TARIFA_ODOMETRO : Tarifa.TARIFA_GPS);
            if(mService.mLocation!=null)
                tarifa.SetInitialLoc(mService.mLocation);
        }

        String fechaInicioViaje = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime());
        String horaInicioViaje = new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime());

        SharedPreferences.Editor prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE).edit();
        prefs.putString("fechaInicioViaje", fechaInicioViaje);
        prefs.putString("horaInicioViaje", horaInicioViaje);
        prefs.putString("nroViaje", preferencias.getString("idviaje", "Ocupado calle"));
        // With module control and the plug connected, the live pulse and power-on counts become
        // the trip's start values, both in memory and in preferences.
        if (verProtMC >= CONTROL_SENSORES_ASIENTO && AudioPlugDetection.audioPlugConnected){
            odometro_ocupado = AudioDataHandler.odometro_pulsos;
            encendidos_ocupado = AudioDataHandler.encendidos_placa;
            prefs.putLong("odometro_ocupado", odometro_ocupado);
            prefs.putInt("encendidos_ocupado", encendidos_ocupado);
        }
        prefs.apply();

        if(idEstadoActual == EST_OCUPADO) {
            // A missing fare is created. Its functions come from the server answer, or from the
            // session values when the change was queued offline and there is no answer.
            if (tarifa == null) tarifa = new Tarifa((verProtMC >= CONTROL_SENSORES_ASIENTO && AudioPlugDetection.audioPlugConnected) ? Tarifa.TARIFA_ODOMETRO : Tarifa.TARIFA_GPS);
            if (respuesta != null) {
                tarifa.setFuncionDistancia(respuesta.getFuncionDistancia());
                tarifa.setFuncionEspera(respuesta.getFuncionEspera());
                tarifa.setFuncionRedondeo(respuesta.getFuncionRedondeo());
                tarifa.setEsVisible(respuesta.getEsVisible());
                tarifa.setUnidadAcumulacion(respuesta.getUnidadAcumulacion());
            }
            else {
                tarifa.setFuncionDistancia(funcionDistancia);
                tarifa.setFuncionEspera(funcionEspera);
                tarifa.setFuncionRedondeo(funcionRedondeo);
                tarifa.setEsVisible(esVisible);
                tarifa.setUnidadAcumulacion(unidadAcumulacion);
            }
        }
        // Forces the fare display, then saves the state along with the fare distance.
        mostrarTarifa(true);
        GuardarEstadoPreferencias(false);
    }


    /**
     * Disables state changes, wait and map, and shows the suspension message in place of the trip
     * address. A message containing "DESDE CENTRAL" disables messaging as well.
     */
    public void cambiarEstadoANoHabilitado() {

        btnLibre.setText(getResources().getString(R.string._ap_no_habilitado));
        btnLibre.setTextColor(getResources().getColor(R.color.blanco));
        btnLibre.setBackground(getDrawable(R.drawable.barra_estado_no_disponible));
        btnDerecho.setText(getResources().getString(R.string._ap_btn_disponible));
        btnDerecho.setEnabled(false);
        btnDerecho.setBackground(getDrawable(R.drawable.border_boton_gris));
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        btnOcupado.setBackground(getDrawable(R.drawable.border_boton_gris));
        btnOcupado.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        btnOcupado.setEnabled(false);
        lblTarifa.setVisibility(View.GONE);
        btnEspera.setEnabled(false);
        btnEspera.setBackground(getDrawable(R.drawable.border_boton_gris));
        btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        im_butMapa.setEnabled(false);
        im_butMapa.setBackground(getDrawable(R.drawable.border_boton_gris));
        im_butMapa.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        lblComent.setVisibility(View.VISIBLE);
        lblDir.setVisibility(View.GONE);
        if (!mensajeSuspensionLaboral.isEmpty()) {
            lblComent.setText(mensajeSuspensionLaboral);
            if (mensajeSuspensionLaboral.contains("DESDE CENTRAL")) {
                im_butMsg.setEnabled(false);
                im_butMsg.setBackground(getDrawable(R.drawable.border_boton_gris));
                im_butMsg.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
            }
        } else
            lblComent.setText("");
    }

    public void cambiarUIEstado(){
        // Redraws for idEstadoActual and reopens the button gate. A false enabled flag overrides
        // the state and draws the not-enabled view.
        permiteCambiarEstado = true;
        if (Boolean.FALSE.equals(habilitadoSuspensionLaboral.getValue())) {
            cambiarEstadoANoHabilitado();
        } else {
            lblDir.setVisibility(View.VISIBLE);
            im_butMapa.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_azulboton)));
            im_butMapa.setEnabled(true);
            if (mOcup == OCUPACION_MANUAL) btnOcupado.setEnabled(true);
            else btnOcupado.setEnabled(false);

            switch (idEstadoActual) {
                case EST_LIBRE:
                    cambiarEstadoALibre();
                    break;
                case EST_CON_VIAJE:
                    // With trip: shows the stored trip address, turns the wait button into the
                    // negativo action, disables the right button, clears pre-occupied, arms the
                    // near-passenger check again, and stops and clears any wait.
                    preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                    btnLibre.setText(getResources().getString(R.string._ap_conViaje));
                    btnLibre.setBackground(getDrawable(R.drawable.barra_estado_con_viaje));
                    btnLibre.setTextColor(getResources().getColor(R.color.negro));
                    lblDir.setVisibility(View.VISIBLE);
                    lblComent.setVisibility(View.VISIBLE);
                    lblDir.setText(preferencias.getString("direccion", ""));
                    lblComent.setText(preferencias.getString("comentarios", ""));

                    btnEspera.setText(getResources().getString(R.string._ap_negativo));
                    btnEspera.setEnabled(true);
                    btnEspera.setBackground(getDrawable(R.drawable.border_boton_naranja));
                    btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
                    btnOcupado.setText(getResources().getString(R.string._ap_ocupar));
                    btnOcupado.setBackground(getDrawable(R.drawable.border_boton_rojo));
                    btnOcupado.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_rojo)));
                    lblTarifa.setVisibility(View.GONE);
                    ly_no_disp.setVisibility(View.GONE);
                    btnDerecho.setText(R.string._ap_btn_no_disponible);
                    btnDerecho.setEnabled(false);
                    btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
                    preOcupado = false;
                    estuvoPreOcupado = false;
                    preferencias.edit().putBoolean("estuvoPreOcupado", false).apply();
                    detCercaniaPas = true;
                    if(cronoActivo) detenerEspera(true);
                    preferencias.edit().putLong("espera_acumulada", 0).apply();
                    preferencias.edit().putInt("espera_activa", 0).apply();
                    tiempoInicioEspera = 0;
                    tiempoEnDialogoFV = 0;
                    break;
                case EST_OCUPADO:

                    btnLibre.setText(getResources().getString(R.string._ap_ocupado2));
                    btnLibre.setBackground(getResources().getDrawable(R.drawable.barra_estado_ocupado));
                    btnLibre.setTextColor(getResources().getColor(R.color.blanco));
                    btnOcupado.setText(getResources().getString(R.string._ap_liberar));
                    btnOcupado.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_azulboton)));
                    btnEspera.setText(getResources().getString(R.string._ap_btn_descanso));
                    ic_noDispoAdv.setVisibility(View.GONE);
                    // An open offer is rejected once the car is occupied.
                    if(dialogViaje.isAdded()){
                        dialogViaje.rechazarViaje();
                        dialogViaje.dismiss();
                    }
                    lblComent.setText(preferencias.getString("comentarios", ""));
                    // Without a second trip, availability follows the configuration. With one, the
                    // banner shows the accepted second trip, the right button is disabled, and
                    // tieneSegundoViaje is set so the trip can be promoted later.
                    if (preferencias.getString("direccion2", "").equals("")) {
                        // NO_DISPONIBLE_AL_OCUPAR, as the central set it at login, decides:
                        // true calls segundoViajeDesactivado (event 13), false calls
                        // segundoViajeActivado (event 20); either records its event.
                        flagNoDisp = NO_DISPONIBLE_AL_OCUPAR;
                        if (flagNoDisp) segundoViajeDesactivado();
                        else segundoViajeActivado();
                    } else {
                        tieneSegundoViaje = true;
                        btnDerecho.setText(R.string._ap_btn_no_disponible);
                        btnDerecho.setEnabled(false);
                        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
                        ly_no_disp.setVisibility(View.VISIBLE);
                        lblNoDisponible2Viaje.setText(getString(R.string._ap_2_viaje_aceptado));
                        btnLibre.setTextColor(getResources().getColor(R.color.amarillo));
                        btnLibre.setBackground(getDrawable(R.drawable.barra_estado_2do_viaje));
                    }
                    // A wait that was active when the state was saved is resumed, except in mode
                    // 2, where speed decides.
                    if (preferencias.getInt("espera_activa", 0) == 1 && (cfg.getMODO_ESPERA() != 2)) {
                        btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
                        if (!cronoActivo) comenzarEspera(true);
                    } else btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
                    preOcupado = false;
                    break;
                case EST_NO_DISP:

                    // Unavailable: the right button offers availability and stays enabled, while
                    // occupy and wait are greyed out.
                    btnLibre.setText(getResources().getString(R.string._ap_descanso2));
                    btnLibre.setTextColor(getResources().getColor(R.color.blanco));
                    btnLibre.setBackground(getDrawable(R.drawable.barra_estado_no_disponible));
                    btnDerecho.setText(getResources().getString(R.string._ap_btn_disponible));
                    btnDerecho.setEnabled(true);
                    btnDerecho.setBackground(getDrawable(R.drawable.border_boton_naranja));
                    btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
                    btnOcupado.setBackground(getDrawable(R.drawable.border_boton_gris));
                    btnOcupado.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
                    lblTarifa.setVisibility(View.GONE);
                    btnEspera.setEnabled(false);
                    btnEspera.setBackground(getDrawable(R.drawable.border_boton_gris));
                    btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
                    lblComent.setText("");
                    lblComent.setVisibility(View.GONE);
                    break;
                default:
                    lblTarifa.setVisibility(View.GONE);
            }
        }
        // Technical mode always shows the address and comment labels, whatever the state drew.
        if (LoginActivity.modoTecnico){
            lblDir.setVisibility(View.VISIBLE);
            lblComent.setVisibility(View.VISIBLE);
        }
    }

    public void mostrarDialogo(String mensaje){
        // Every dialog reopens the button gate, so the refusal paths that use it need no reset of
        // their own. While the activity is finishing, a toast carries the message instead.
        permiteCambiarEstado = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setTitle(getResources().getString(R.string._atencion))
                .setMessage(mensaje)
                .setCancelable(true)
                .setPositiveButton(getResources().getString(R.string._ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        dialogoVisible = false;
                    }
                });
        AlertDialog alert = builder.create();
        if(!isFinishing()) {
            alert.show();
            dialogoVisible = true;
        }
        else {
            Toast err=Toast.makeText(this, mensaje, Toast.LENGTH_LONG);
            err.show();
            dialogoVisible = false;
        }
    }
    private void segundoViajeActivado() {
        // Shows availability for a second trip, records the availability event, and sets
        // flagNoDisp true so the next long click calls segundoViajeDesactivado.
        lblNoDisponible2Viaje.setText(this.getString(R.string._ap_disponible_2_viaje));
        btnDerecho.setText(this.getString(R.string._ap_btn_no_disponible));
        btnDerecho.setEnabled(true);
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
        ly_no_disp.setVisibility(View.VISIBLE);
        ly_no_disp.setBackground(this.getDrawable(R.drawable.border_boton_naranja));
        ic_noDispoAdv.setVisibility(View.GONE);
        // Evento de disponibilidad a 2do viaje
        String tsEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
        GrabarEvento grabarEvento = new GrabarEvento(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_DISPONIBLE, tsEvento, this, null);
        grabarEvento.execute();

        flagNoDisp = true;
    }

    private void segundoViajeDesactivado() {
        // Shows unavailability for a second trip, records the event, and sets flagNoDisp false so
        // the next long click calls segundoViajeActivado.
        lblNoDisponible2Viaje.setText(this.getString(R.string._ap_no_disponible_2_viaje));
        btnDerecho.setText(this.getString(R.string._ap_btn_disponible));
        btnDerecho.setEnabled(true);
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
        ic_noDispoAdv.setVisibility(View.GONE);
        ly_no_disp.setVisibility(View.VISIBLE);
        ly_no_disp.setBackground(this.getDrawable(R.drawable.border_layout_no_disponible_gris));
        // Evento de no disponibilidad a 2do viaje
        String tsEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
        GrabarEvento grabarEvento = new GrabarEvento(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_NO_DISPONIBLE, tsEvento, this, null);
        grabarEvento.execute();

        flagNoDisp = false;
    }
    // Habilita el botón de espera si el modo de espera lo permite.
    private void habilitarBotonEspera(){
        if (cfg.getMODO_ESPERA() != 2) {
            btnEspera.setEnabled(true);
            btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
        } else {
            btnEspera.setEnabled(false);
            btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        }
        btnEspera.setText("ESPERA");
    }
    private void deshabilitarBotonEspera(){
        btnEspera.setEnabled(false);
        btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        btnEspera.setText("ESPERA");
    }
    public void setearEspera(int velocidadOdom) {
        // Applies the configured wait mode to a speed in km/h, from the odometer or from GPS. Mode
        // 0 always leaves the button usable.
        switch(cfg.getMODO_ESPERA()){
            case 0: // Sin control de espera
                btnEspera.setEnabled(true);
                btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
                break;
            case 1: // Control por botón de espera
                // Mode 1: above the threshold, any wait stops and the button is disabled; below
                // it, the button is enabled. A speed equal to the threshold reaches the last
                // branch and enables the button.
                if ((velocidadOdom > cfg.getVELOCIDAD_UMBRAL()) && (preferencias.getInt("espera_activa", 0) == 1)){
                    if (cronoActivo) detenerEspera(true);
                    deshabilitarBotonEspera();
                } else if ((velocidadOdom < cfg.getVELOCIDAD_UMBRAL()) && (preferencias.getInt("espera_activa", 0) == 0)) {
                    habilitarBotonEspera();
                } else if ((velocidadOdom > cfg.getVELOCIDAD_UMBRAL()) && (preferencias.getInt("espera_activa", 0) == 0)) {
                    if (cronoActivo) detenerEspera(true);
                    deshabilitarBotonEspera();
                } else if ((velocidadOdom < cfg.getVELOCIDAD_UMBRAL()) && (preferencias.getInt("espera_activa", 0) == 1)) {
                    btnEspera.setEnabled(true);
                    btnEspera.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_naranja)));
                } else habilitarBotonEspera();
                break;
            case 2: // Control por chronometer
                // Mode 2 uses a 2 km/h band. With a threshold of 10, the wait stops above 12 and
                // starts below 8, and speeds from 8 to 12 change nothing. Any other mode does
                // nothing.
                if (velocidadOdom > cfg.getVELOCIDAD_UMBRAL() + 2) {
                    if (cronoActivo) detenerEspera(true);
                } else if (velocidadOdom < cfg.getVELOCIDAD_UMBRAL() - 2) {
                    if (!cronoActivo) comenzarEspera(true);
                }
                break;
        }
    }
    public void comenzarEspera(boolean notificar) {
        // Starts only if no wait is running, the chronometer exists and the end-of-trip dialog is
        // closed. The base is moved back by the banked wait plus the dialog time, so 90 000 ms
        // banked shows 01:30 at start. "espera_activa" set to 1 lets a later redraw resume the
        // wait.
        if (!cronoActivo && crono != null && !dialogofv.isAdded()) {
            cronoActivo = true;
            crono.setVisibility(View.VISIBLE);
            btnEspera.setVisibility(View.GONE);
            tiempoInicioEspera = SystemClock.elapsedRealtime();
            crono.setBase(SystemClock.elapsedRealtime() - (preferencias.getLong("espera_acumulada", 0) + tiempoEnDialogoFV));
            crono.start();
            preferencias.edit().putInt("espera_activa",1).apply();
            if(notificar) {
                String tsComEsp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
                GrabarEvento grabarEvento = new GrabarEvento(String.valueOf(idChofer), String.valueOf(idMovil), GrabarEvento.EV_ESP_INICIO, tsComEsp, this, null);
                grabarEvento.execute();
            }
        }
    }
    public void detenerEspera(boolean notificar){
        // Only mode 2 clears "espera_activa"; other modes leave it unchanged. The dialog time is
        // kept while the end-of-trip dialog is attached. The chronometer must not be null here.
        cronoActivo = false;
        if (cfg.getMODO_ESPERA() == 2)
            preferencias.edit().putInt("espera_activa", 0).apply();
        crono.setVisibility(View.GONE);
        crono.stop();
        btnEspera.setVisibility(View.VISIBLE);
        if(!dialogofv.isAdded()) tiempoEnDialogoFV = 0;
        if(notificar){
            String tsFinEsp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
            GrabarEvento grabarEvento = new GrabarEvento(String.valueOf(idChofer), String.valueOf(idMovil), GrabarEvento.EV_ESP_FIN, tsFinEsp, this, null);
            grabarEvento.execute();
        }
    }

    public void mostrarTarifa(boolean imperativo) {
        // Works only while occupied under app tariff. Empty fare functions are refilled from the
        // session values stored in preferences.
        if(idEstadoActual == EST_OCUPADO && cfg.getMODO_TARIFA() == TARIFA_APP) {
            // The delay is in whole seconds; the fare is recomputed when forced or when at least 2
            // seconds have passed.
            long delay = (System.currentTimeMillis() - tsTarifa) / 1000;
            if(tarifa != null && (tarifa.getFuncionDistancia().equals("") || tarifa.getFuncionEspera().equals("") || tarifa.getFuncionRedondeo().equals(""))){
                tarifa.setFuncionDistancia(preferencias.getString("funcion_distancia", ""));
                tarifa.setFuncionEspera(preferencias.getString("funcion_espera", ""));
                tarifa.setFuncionRedondeo(preferencias.getString("funcion_redondeo", ""));
                tarifa.setEsVisible(preferencias.getInt("es_visible", 0));
            }
            if(tarifa != null && (imperativo || delay >= 2)) {
                tsTarifa = System.currentTimeMillis();
                // The banked wait is passed in seconds after long division, so 90 999 ms becomes
                // 90.
                tarifa.calcularTarifa(Math.round((preferencias.getLong("espera_acumulada", 0)/1000)));
                tarifaValida = true;
                if(tarifa.getEsVisible() != 0) {
                    SpannableString spn;
                    // Value 1 shows the amount with two decimals and the separator removed, with
                    // the last two digits drawn small and raised. For example, 1234.5 becomes
                    // "$123450", drawn as $1234 with a raised 50. Any other nonzero value shows
                    // kilometres.
                    if (tarifa.getEsVisible() == 1) {
                        spn = new SpannableString("$" +
                                String.format("%.2f", tarifa.totalcost).replace(".", "").replace(",", ""));
                        spn.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                        spn.setSpan(new RelativeSizeSpan(0.6f), spn.length() - 2, spn.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        spn.setSpan(new SuperscriptSpan(), spn.length() - 2, spn.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    else {
                        // 2340 m gives "2.34 Kms", with the decimal separator following the
                        // default locale and "Kms" drawn smaller.
                        spn = new SpannableString(String.format("%.2f", tarifa.totaldist/1000) + " Kms");
                        spn.setSpan(new RelativeSizeSpan(0.8f), spn.length() - 3, spn.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    lblTarifa.setText(spn);
                    lblTarifa.setVisibility(View.VISIBLE);
                }
            }
        }
    }


    public void guardarCambioEstadoEnPreferencias(CambioEstado cambioEstado) {
        // Queues a change for later sending under "CambiosEstado" as a JSON array. Changes whose
        // previous state is 0 are not queued.
        if (cambioEstado.getIdEstadoAnt() != 0) {
            SharedPreferences prefGuardar = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
            SharedPreferences.Editor editorPref = prefGuardar.edit();

            String JSONCambiosEstado = prefGuardar.getString("CambiosEstado", "");
            Gson gson = new Gson();
            ArrayList<CambioEstado> cambiosEstado = new ArrayList<>();

            // The current location is attached when the service has one; otherwise both
            // coordinates stay 0.
            if (mService != null && mService.mLocation != null){
                cambioEstado.setLatitud(mService.mLocation.getLatitude());
                cambioEstado.setLongitud(mService.mLocation.getLongitude());
            }

            // The stored list is rebuilt field by field. The key names must match the names Gson
            // writes for CambioEstado, because the list is written back with toJson. Text that is
            // not valid JSON is replaced by a list holding only this change.
            if (!JSONCambiosEstado.isEmpty())
                try {
                    JsonArray changes = new JsonParser().parse(JSONCambiosEstado).getAsJsonArray();
                    for(JsonElement c : changes) {
                        JsonObject object = c.getAsJsonObject();
                        CambioEstado cambioEstadoAGuardar = new CambioEstado(
                                object.get("nroMovil").getAsInt(),
                                object.get("idEstado").getAsInt(),
                                object.get("tsNuevo").getAsString(),
                                object.get("idEstadoAnt").getAsInt(),
                                object.get("tsAnt").getAsString(),
                                object.get("tsCambiarEstado").getAsString(),
                                object.get("latitud").getAsDouble(),
                                object.get("longitud").getAsDouble()
                        );

                        cambiosEstado.add(cambioEstadoAGuardar);
                    }
                }catch (JsonSyntaxException jse){
                }
            cambiosEstado.add(cambioEstado);
            editorPref.putString("CambiosEstado", gson.toJson(cambiosEstado));
            editorPref.apply();
        }
    }

    public class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.ixtedex.geodac.conductores.locationupdateservice.location");
            if (location != null) {
                // Speed is converted from m/s to km/h and truncated, so 8.5 m/s gives 30.6, which
                // becomes 30.
                velocidadPorGps = (int) ((location.getSpeed() * 3600) / 1000);
            }

            // GPS-only mode while occupied and enabled: the fare functions and distance are saved
            // on each update, so onCreate can recover them after a restart. This relies on the
            // fare existing.
            if (idEstadoActual == EST_OCUPADO && Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue()) && verProtMC == CONTROL_DESACTIVADO) {
                preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putString("funcion_distancia1", tarifa.getFuncionDistancia());
                editor.putString("funcion_espera1", tarifa.getFuncionEspera());
                editor.putString("funcion_redondeo1", tarifa.getFuncionRedondeo());
                editor.apply();
            }

            if (idEstadoActual == EST_OCUPADO && Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue()) && verProtMC == CONTROL_DESACTIVADO) {
                preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencias.edit();
                editor.putBoolean("saveDistOcupado", true);
                editor.putLong("distOcupado", Double.doubleToRawLongBits(tarifa.totaldist));
                editor.apply();
            } else if (idEstadoActual == EST_OCUPADO && Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue()) && verProtMC >= CONTROL_SENSORES_ASIENTO && !AudioPlugDetection.audioPlugConnected) {
                // With module control but the plug disconnected, GPS speed drives the wait and the
                // fare label.
                if (location != null) {
                    int velKmH = (int) ((location.getSpeed() * 3600) / 1000);
                    setearEspera(velKmH);
                    mostrarTarifa(false);
                }
            }

            // The GPS fare accumulates while occupied and enabled, or while the end-of-trip dialog
            // is open. The first update only seeds prevloc.
            if ((idEstadoActual == EST_OCUPADO && Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue())) || dialogofv.isAdded()) {
                if (tarifa != null && tarifa.getCalcRecorrido() == Tarifa.TARIFA_GPS) {
                    if (tarifa.prevloc != null) {
                        if (location != null) {
                            tarifa.CalcDistGps(location);
                            int velKmH = (int) ((location.getSpeed() * 3600) / 1000);
                            setearEspera(velKmH);
                            mostrarTarifa(false);
                        }
                    } else tarifa.prevloc = location;
                }
            }

            if (preOcupado && origLoc !=null) {
                if (location != null) {
                    // Pre-occupied: tracks the distance from the point where pre-occupied began.
                    distPreOcup = location.distanceTo(origLoc);// distancia entre posición actual y punto de inicio del recorrido.
                }
                if (idEstadoActual == EST_CON_VIAJE){
                    Location viajeLocation = new Location("pasajero");
                    // Empty stored coordinates are replaced by "0" so parsing works. Commas are
                    // turned into dots, so "-34,6" parses as -34.6.
                    if (preferencias.getString("latviaje", "").equals("")) {
                        SharedPreferences.Editor PrefEditor = preferencias.edit();
                        PrefEditor.putString("latviaje", "0");
                        PrefEditor.putString("longviaje", "0");
                        PrefEditor.apply();
                    }
                    viajeLocation.setLatitude(Double.parseDouble(preferencias.getString("latviaje", "").replace(",", ".")));
                    viajeLocation.setLongitude(Double.parseDouble(preferencias.getString("longviaje", "").replace(",", ".")));
                    // Within 300 m of the passenger, if the module is in use but unplugged and no
                    // dialog is showing, the driver is reminded to connect it.
                    if (viajeLocation.distanceTo(location) <= DIST_ALERTA_EN_DOMICILIO) {
                        if ((mOcup == OCUPACION_AUTO || verProtMC >= CONTROL_SENSORES_ASIENTO) && !AudioPlugDetection.audioPlugConnected && !dialogoVisible)
                            mostrarDialogo("Recuerde conectar el Módulo de Control para iniciar el viaje.");
                        detCercaniaPas = true;
                        enDomicilio = false;
                    }
                }
                // The jump to occupied seeds the GPS fare with the pre-occupied distance,
                // truncated to whole meters (152.7 m becomes 152), and is reported through
                // CambiarEstado's notify branch.
                if (distPreOcup >= cfg.getDISTANCIA_PREOCUPADO() && !AudioPlugDetection.audioPlugConnected) {
                    // Salto de preocupado a ocupado
                    idEstadoAnterior = idEstadoActual;
                    idEstadoActual = EST_OCUPADO;
                    tarifa = new Tarifa(Tarifa.TARIFA_GPS);
                    if(mService.mLocation!=null)
                        tarifa.SetInitialLoc(mService.mLocation);
                    tarifa.totaldist = (long) distPreOcup;
                    CambiarEstado(true, true);
                    distPreOcup = 0;
                    preOcupado = false;
                    dialogoVisible = false;
                }
            }

            // Within 50 m of the passenger the car enters pre-occupied, recording the start pulses
            // and location. With no stored coordinates, the passenger point stays at 0,0.
            if (detCercaniaPas && idEstadoActual == EST_CON_VIAJE) {
                Location viajeLocation = new Location("pasajero");

                if (!preferencias.getString("latviaje", "").equals("")) {
                    viajeLocation.setLatitude(Double.parseDouble(preferencias.getString("latviaje", "").replace(",", ".")));
                    viajeLocation.setLongitude(Double.parseDouble(preferencias.getString("longviaje", "").replace(",", ".")));
                }
                if (location != null && viajeLocation.distanceTo(location) <= DIST_CERCANO_PASAJERO) {
                    detCercaniaPas = false;
                    preOcupado = true;
                    estuvoPreOcupado = true;
                    preferencias.edit().putBoolean("estuvoPreOcupado", true).apply();
                    enDomicilio = true;
                    if(verProtMC >= CONTROL_SENSORES_ASIENTO) origPulsosOdometro = AudioDataHandler.odometro_pulsos;
                    if (mService != null && mService.mLocation!=null) origLoc = mService.mLocation;
                }
            }
            // After more than 29 seconds without a send, the position is sent and the alarm is
            // restarted.
            if (((System.currentTimeMillis() - tsUltimoEnvioUbicacion) / 1000) > 29 && (mService != null)) {
                mService.sendLocation();
                serverbroadcast.CancelarAlarma();
                serverbroadcast.ProgramarAlarma(10 * 1000);
            }
        }
    }

    public class OdometerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Odometer broadcasts are ignored without module control.
            if (verProtMC >= CONTROL_SENSORES_ASIENTO) {
                // -1 means the broadcast carried no speed; then only the fare label is refreshed
                // and the wait is left alone.
                velocidadOdometro = intent.getIntExtra("odometro_velocidad", -1);

                if (idEstadoActual == EST_OCUPADO && Boolean.TRUE.equals(habilitadoSuspensionLaboral.getValue())) {
                    if(tarifa != null && tarifa.getCalcRecorrido() == Tarifa.TARIFA_ODOMETRO) {
                            mostrarTarifa(false);
                            if (velocidadOdometro != -1)
                                setearEspera(velocidadOdometro);
                    }
                }

                long pulsos_recorridos = AudioDataHandler.odometro_pulsos - origPulsosOdometro;
                // Threshold of a tenth of cteOdometro by integer division; for example, 1000 gives
                // 100 pulses.
                long variacion_odometro = cteOdometro / 10;
                String tsEvento = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(Calendar.getInstance().getTime());
                // The short-trip check needs the plug connected, a recorded start count, a past
                // pre-occupied phase, an occupied state (or free under automatic occupation), and
                // a previous state other than with trip.
                String idViaje = preferencias.getString("idviaje","");

                // Recorrido de Odómetro con Preocupado
                if (AudioPlugDetection.audioPlugConnected && origPulsosOdometro!= 0 && estuvoPreOcupado &&
                        ((idEstadoActual == EST_OCUPADO) || (mOcup == OCUPACION_AUTO && idEstadoActual == EST_LIBRE)) && (idEstadoAnterior != EST_CON_VIAJE)) {
                    // Fewer pulses than the threshold and no trip id send the car back to free,
                    // with an event and a message. The start count is cleared either way, so each
                    // pre-occupied phase is checked once.
                    if (pulsos_recorridos < variacion_odometro && idViaje.equals("")) {
                                idEstadoAnterior = idEstadoActual;
                                idEstadoActual = EST_LIBRE;
                                CambiarEstado(true, false);
                                // Evento de ocupado con poca distancia recorrida
                                GrabarEvento grabarEvento = new GrabarEvento(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_ODOM_PREOCUP_LIBRE, tsEvento, PrincipalActivity.this, null);
                                grabarEvento.execute();

                                mostrarDialogo("Retorno a estado LIBRE por detección de OCUPADO sin recorrido.");
                                preOcupado = false;
                                estuvoPreOcupado = false;
                                preferencias.edit().putBoolean("estuvoPreOcupado", false).apply();
                                distPreOcup = 0;
                    }
                        origPulsosOdometro = 0;
                }
                // Registra el valor del odómetro tras la conexión del plug
                if (detectarCambioOdom && AudioDataHandler.odometro_pulsos != 0) {
                    // After a plug connection, the first nonzero pulse reading is recorded once as
                    // an event carrying that value.
                    detectarCambioOdom = false;
                    GrabarEventoMensaje grabarEventoMensaje = new GrabarEventoMensaje(idChofer.toString(), idMovil.toString(), GrabarEvento.EV_RECORRIDO_SIN_PLUG, tsEvento,String.valueOf(AudioDataHandler.odometro_pulsos), PrincipalActivity.this, null);
                    grabarEventoMensaje.execute();
                }
            }
        }
    }

    public class AudioPlugDetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.out.println("receiver audio plug detection");
            // Each plug change invalidates the pulses, so occupying through the module waits for
            // fresh ones.
            AudioDataHandler.pulsosValidos = false; // Se invalidan los pulsos con cada cambio de plug.
            AudioDataHandler.prevSensEstado = 0; // Se asegura invalidar los pulsos recibidos.
            // Only free, unavailable and with trip react to plug changes here.
            if ((idEstadoActual == EST_LIBRE) || (idEstadoActual == EST_NO_DISP) || (idEstadoActual == EST_CON_VIAJE)) {
                // Desconexión del plug en Libre y Pre Ocupado
                if  ((!intent.getBooleanExtra("audio_plug_conectado", false) && !preOcupado && !LoginActivity.modoTecnico)) {
                    // Disconnection while not pre-occupied and outside technical mode: with trip,
                    // the near-passenger check is armed; otherwise the car enters pre-occupied. In
                    // both cases the start pulses and the location are recorded.
                    if (idEstadoActual == EST_CON_VIAJE) {
                        if (!detCercaniaPas) detCercaniaPas = true;
                    } else {
                        preOcupado = true;
                        estuvoPreOcupado = true;
                        preferencias.edit().putBoolean("estuvoPreOcupado", true).apply();
                    }
                    if(verProtMC >= CONTROL_SENSORES_ASIENTO) origPulsosOdometro = AudioDataHandler.odometro_pulsos;
                    if (mService != null && mService.mLocation != null) origLoc = mService.mLocation;

                // Conexión del plug, preocupado activo o modo técnico
                } else {
                    // Connection, an already pre-occupied car, or technical mode clears
                    // pre-occupied tracking; a connection while free also drops the start count.
                    preOcupado = false;
                    dialogoVisible = false;
                    distPreOcup = 0;
                    detCercaniaPas = false;
                    if ((intent.getBooleanExtra("audio_plug_conectado", false)) && (idEstadoActual == EST_LIBRE)){
                        origPulsosOdometro = 0;
                    }
                }
            }
            // The odometer logging flag follows the plug: armed on connection and disarmed on
            // disconnection.
            if (!intent.getBooleanExtra("audio_plug_conectado", false)) {
                detectarCambioOdom = false;
            } else {
                detectarCambioOdom = true;
            }
        }
    }

    public void ReinicioAudio() {
        System.out.println("dev reinicio audio entre"+ LoginActivity.audioInput + actVisible + plugConectSP);
        // Called from onNewIntent and onResume. Starts audio only when none is running, the screen
        // is visible and the plug flag is set, then marks the plug as connected and clears the
        // flag.
        if (LoginActivity.audioInput == null && actVisible && plugConectSP) {
            LoginActivity.audioInput =
                    new AudioInput(PrincipalActivity.this);
            LoginActivity.audioInput.start();
            AudioPlugDetection.audioPlugConnected = true;
            plugConectSP = false;
            System.out.println("dev inicio audio");
        }
    }

    /**
     * Reports leaving service on a background thread, then ends the process whatever the answer.
     */
    public class SalirServicio extends AsyncTask<String, Void, Boolean> {

        ProgressDialog pd = new ProgressDialog(PrincipalActivity.this);
        String idMovil = "", pulsosOdometro ="";
        /**
         * The pulse count arrives as a string taken when the task is created.
         */
        public SalirServicio(Integer idMovil, String pulsosOdometro) {
            this.idMovil = String.valueOf(idMovil);
            this.pulsosOdometro = pulsosOdometro;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown only while the screen is visible.
            if(actVisible) {
                pd.setMessage(getResources().getString(R.string._dlg_saliendo_de_servicio));
                try {
                    pd.show();
                } catch (WindowManager.BadTokenException e) {
                    // La ventana ya no es válida para mostrar el diálogo.
                    System.out.println("excepción por cierre asíncrono");
                }
                pd.setCancelable(false);
            }
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // Network call made on the background thread; its Boolean result goes to
            // onPostExecute.
            WebService ws = new WebService(PrincipalActivity.this);
            return ws.salirDeServicio(idMovil,pulsosOdometro);
        }
        @Override
        protected void onPostExecute(Boolean resultado) {

            if(actVisible) {
                if(pd.isShowing() || pd!=null) pd.dismiss();
            }

            // On failure the previous state is restored and saved and a toast is shown; the
            // process still ends below.
            if (!resultado) {
                idEstadoActual = idEstadoAnterior;
                GuardarEstadoPreferencias(false);
                Toast.makeText(
                        PrincipalActivity.this,
                        getString(R.string._dlg_error_al_salir_de_servicio),
                        Toast.LENGTH_SHORT
                ).show();
            }

            if (mService != null)
                mService.removeLocationUpdates();
            stopService(new Intent(getApplicationContext(), PushySocketService.class));
            if (LoginActivity.audioInput != null && !actVisible) {
                LoginActivity.audioInput.stop();
                LoginActivity.audioInput = null;
                LoginActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, LoginActivity.volPrev, 0);
                unregisterReceiver(audioPlugDetection2);
            }
            // Same ending as the disabled-driver path in salirDialogOk: finishAffinity, then
            // System.exit(0).
            finishAffinity();
            super.onPostExecute(resultado);
            System.exit(0);
        }
    }
}
