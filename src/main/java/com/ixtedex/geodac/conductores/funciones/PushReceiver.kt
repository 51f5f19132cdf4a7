/*
 * Handles incoming push broadcasts: onReceive sorts each intent by which extras it carries (chat
 * message, trip offer, keepalive, emergency off, message read), then updates SharedPreferences,
 * the local database, static flags on PrincipalActivity and a notification to match. A trip offer
 * is shown as a countdown notification driven by the shared tmrPersistencia timer. When the
 * countdown ends, or the notification is dismissed through NotificationCancelButtonReceiver, the
 * offer is declined with RespuestaOfrecimiento. Keepalives no older than 15 minutes are echoed to
 * the server by EnviarMensajeKeepalive, and every keepalive stamps ControlValidezKeepAlive. Its
 * self-rescheduling alarm checks the age of the last keepalive every five seconds and moves
 * PrincipalActivity.estadoDatos between 1, 2 and 3, or shows a warning dialog;
 * ControlValidezKeepAlive.set must run before that alarm first fires.
 */
package com.ixtedex.geodac.conductores.funciones

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast
import com.ixtedex.geodac.conductores.R
import com.ixtedex.geodac.conductores.dialog.DialogPostulacion
import com.ixtedex.geodac.conductores.dialog.DialogViaje
import com.ixtedex.geodac.conductores.soap.WebService
import com.ixtedex.geodac.conductores.tasks.RespuestaOfrecimiento
import com.ixtedex.geodac.conductores.userinterface.Mensajeria
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PushReceiver : BroadcastReceiver() {

    /**
     * Opened again on every onReceive with the name and version from string resources; used only
     * to store central messages.
     */
    var bdd: BaseDeDatos? = null

    /**
     * Starts at TIPO_MENSAJE. If none of the extras checked in onReceive are present, it keeps its
     * previous value, so the intent is handled as a message.
     */
    private var tipoPushy = 0

    /**
     * Kept so that the timer callbacks and EnviarMensajeKeepalive, which run after onReceive has
     * set up, can still reach a Context.
     */
    protected var ctx: Context? = null
    var notificationManager: NotificationManager? = null

    /**
     * Fallback offer countdown in milliseconds, used when PrincipalActivity.cfg is null.
     */
    var tAcepta: Long = 20000    //20 seg
    /**
     * Countdown length actually used for the current offer; set on the main thread just before the
     * timer starts.
     */
    var tiempoAcepta = 0.toLong()

    /**
     * Holds a numeric string after onReceive: "0" for read receipts, otherwise the pushed idviaje.
     * It is parsed with toInt before saving messages.
     */
    var idViaje: String = ""
    var fechaHoraEnvio: String? = null
    var esComentarioVisible: Boolean? = null
    var idMovil: String? = null
    var direccion: String? = null
    var comentarios: String? = null
    var latitudViaje: String? = null
    var longitudViaje: String? = null
    var idChofer: String? = null
    var direccionCercana: String? = null
    var domicilioAMostrar: String? = null

    companion object {
        /**
         * Classification codes for tipoPushy; the order of the checks in onReceive decides which
         * code an intent gets.
         */
        private const val TIPO_MENSAJE = 0
        private const val TIPO_VIAJE = 1
        private const val TIPO_KEEPALIVE = 2
        private const val TIPO_EMERG_OFF = 3
        private const val TIPO_MENSAJE_LEIDO = 4
        /**
         * Separate channels for chat messages and trip offers, so each can use its own icon and
         * sound handling.
         */
        private const val NOTIFICATION_CHANNEL_ID_MSG = "channel_02"
        private const val NOTIFICATION_CHANNEL_ID_VIAJE = "channel_03"

        /**
         * Static state read here to choose between refreshing an open messaging screen and posting
         * a notification.
         */
        var actMensajeria: Mensajeria? = null
        var enMensajeria: Boolean = false
        /**
         * Static so that a later offer, or NotificationCancelButtonReceiver, can cancel the
         * countdown started by an earlier broadcast.
         */
        var tmrPersistencia: CountDownTimer? = null
    }

    override fun onReceive(context: Context, intent: Intent) {
        var intPpal: Intent
        val preferences      = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
        var mensaje: String? = ""
        var hora: String? = ""
        var tipo: String? = "0"
        var operador: String? = ""
        var idMensaje: String? = ""
        intPpal = Intent(context, PrincipalActivity::class.java)

        val bddnombre  = context.resources.getString(R.string.DB_nombre)
        // The database version comes from a string resource and is parsed as an Int.
        bdd = BaseDeDatos(context, bddnombre, null, context.resources.getString(R.string.DB_version).toInt())

        ctx = context
        notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val defaultUri   = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        // Raw resource URI for the offer sound, played every five seconds during the offer
        // countdown.
        val sonidoViaje  = Uri.parse("android.resource://" + context.applicationContext.packageName + "/" + R.raw.a_to_the_point)
        // Vibration timings in milliseconds, alternating between off and on, starting with a 0 ms
        // wait.
        val pattern      = longArrayOf(0, 100, 200, 300, 400)

        val bitmap       = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
        val builder      = Notification.Builder(context)
                        .setLargeIcon(bitmap)
                        .setWhen(System.currentTimeMillis())
                        .setVibrate(pattern)
                        .setAutoCancel(true)
                        .setLights(0xFF00FFFF.toInt(), 1, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            builder.setVisibility(Notification.VISIBILITY_PUBLIC)

        // Both channels are recreated on every broadcast. Recreating an existing channel ID does
        // not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Configure the notification channel.
            val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID_MSG, context.resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            notificationChannel.enableLights(true)
            notificationChannel.enableVibration(true)
            notificationChannel.vibrationPattern = pattern
            notificationManager!!.createNotificationChannel(notificationChannel)

            val notificationChannel1 = NotificationChannel(NOTIFICATION_CHANNEL_ID_VIAJE, context.resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            notificationChannel1.enableLights(true)
            notificationChannel1.enableVibration(true)
            notificationChannel1.vibrationPattern = pattern
            notificationManager!!.createNotificationChannel(notificationChannel1)
        }

        // The checks are ordered. A "mensaje" extra counts as a chat message only when idviaje is
        // zero or negative; a message with a positive idviaje falls through to the trip-offer
        // branch.
        if(intent.getStringExtra("mensaje")!=null && intent.getStringExtra("idviaje").toString().toInt()<=0) { //notificacion mensaje
            tipoPushy = TIPO_MENSAJE
        } else if(intent.getStringExtra("keepalive")!=null) {  //keepalive
            tipoPushy = TIPO_KEEPALIVE
            // Posting 1 here is what clears a state 3 that KeepAliveReceiver never overwrites on
            // its own.
            PrincipalActivity.estadoDatos.postValue(1) //ok
        } else if(intent.getStringExtra("idviaje")!=null) { //notificacion viaje
            tipoPushy = TIPO_VIAJE
        } else if(intent.getStringExtra("setemergencia")!=null) { //setemergencia/dismisemergencia
            tipoPushy = TIPO_EMERG_OFF
        } else if(intent.getStringExtra("mensaje_leido")!=null) { //actualizar leido
            tipoPushy = TIPO_MENSAJE_LEIDO
        }

        when (tipoPushy) {
            TIPO_MENSAJE            -> {
                // Tapping a chat notification opens the messaging screen instead of the main
                // activity.
                intPpal = Intent(context, Mensajeria::class.java)
                mensaje         = intent.getStringExtra("mensaje")
                hora            = intent.getStringExtra("hora")
                idMensaje       = intent.getStringExtra("id")
                idViaje         = intent.getStringExtra("idviaje").toString()
                idMovil         = preferences.getString("pIdMovil", "")
                val nroMovil    = idMovil
                idChofer        = preferences.getString("pIdChofer", "")
                operador        = intent.getStringExtra("operador")
                // tipo keeps its default "0" unless the push carries a non-empty value.
                if (!intent.getStringExtra("tipo").isNullOrEmpty())
                    tipo        = intent.getStringExtra("tipo")
                intPpal.putExtra("nroMovil", nroMovil)

                builder.setSmallIcon(R.drawable.burbuja_chat40por)
                        .setContentTitle("MENSAJE")
                        .setContentText(mensaje)
                        .setPriority(Notification.PRIORITY_HIGH)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID_MSG)
            }
            TIPO_VIAJE              -> {
                // Marks the app as offering a trip before any extras are read;
                // NotificationCancelButtonReceiver clears desdeVerViaje again.
                val editorV: SharedPreferences.Editor = preferences.edit()
                editorV.putInt("estado", 1) //ofreciendo viaje
                editorV.putBoolean("desdeVerViaje", true)
                editorV.apply()

                mensaje         = intent.getStringExtra("comentarios")
                hora            = intent.getStringExtra("hora")
                fechaHoraEnvio  = intent.getStringExtra("fecha_hora_envio_viaje")
                idMensaje       = intent.getStringExtra("id")
                idViaje         = intent.getStringExtra("idviaje").toString()
                idMovil         = intent.getStringExtra("id_movil")
                // parseBoolean returns false for null or any text other than "true"
                // (case-insensitive), so the later !! uses never see null.
                esComentarioVisible = java.lang.Boolean.parseBoolean(intent.getStringExtra("es_comentario_visible"))
                latitudViaje    = intent.getStringExtra("latitud")
                longitudViaje   = intent.getStringExtra("longitud")
                direccion       = intent.getStringExtra("direccion")
                comentarios     = intent.getStringExtra("comentarios")
                val direccionCercana = intent.getStringExtra("direccion_cercana")
                domicilioAMostrar= intent.getStringExtra("domicilio_a_mostrar")

                // When the main activity is not visible, the offer is also copied into "_aux"
                // preferences. The same editor is applied a second time to persist those keys.
                if(!PrincipalActivity.actVisible) {
                    editorV.putString("idViaje_aux", idViaje)
                    editorV.putString("idMovil_aux", idMovil)
                    editorV.putString("direccion_aux", direccion)
                    editorV.putString("comentarios_aux", comentarios)
                    editorV.putString("fechaHoraEnvioViaje_aux", fechaHoraEnvio)
                    editorV.putBoolean("es_comentario_visible_aux", esComentarioVisible!!)
                    editorV.putString("latitudViaje_aux", latitudViaje)
                    editorV.putString("longitudViaje_aux", longitudViaje)
                    editorV.putString("direccion_cercana_aux", direccionCercana)
                    editorV.putString("domicilio_a_mostrar_aux",domicilioAMostrar)
                    editorV.apply()
                }

                // These extras let PrincipalActivity show the offer, whether it is opened by
                // tapping the notification or by the countdown ticks.
                intPpal = Intent(context, PrincipalActivity::class.java)
                intPpal.putExtra("idViaje", idViaje)
                intPpal.putExtra("idMovil", idMovil)
                intPpal.putExtra("direccion", direccion)
                intPpal.putExtra("comentarios", comentarios)
                intPpal.putExtra("fechaHoraEnvioViaje", fechaHoraEnvio)
                intPpal.putExtra("es_comentario_visible", esComentarioVisible!!)
                intPpal.putExtra("latitudViaje", latitudViaje)
                intPpal.putExtra("longitudViaje", longitudViaje)
                intPpal.putExtra("direccion_cercana", direccionCercana)
                intPpal.putExtra("domicilio_a_mostrar",domicilioAMostrar)

                // Dismissing the offer notification broadcasts this intent, and
                // NotificationCancelButtonReceiver declines the trip. Request code 0 with
                // FLAG_UPDATE_CURRENT makes a newer offer replace the extras of an earlier one.
                val intentAction = Intent(context, NotificationCancelButtonReceiver::class.java)
                intentAction.putExtra("idViaje", idViaje)
                intentAction.putExtra("idMovil", idMovil)
                val contentIntent = PendingIntent.getBroadcast(context, 0, intentAction, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

                builder
                    .setSmallIcon(R.drawable.person_calling_taxi)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setDeleteIntent(contentIntent)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    builder.setChannelId(NOTIFICATION_CHANNEL_ID_VIAJE)
                builder.setContentTitle("NUEVO VIAJE")
                builder.setContentText("")
            }
            TIPO_KEEPALIVE          -> {
                // These locals shadow the fields of the same name; fechahora is the send time
                // stamped by the server.
                val fechaHoraEnvio: String? = intent.getStringExtra("fechahora")
                val idMovil: String? = preferences.getString("pIdMovil","")
                val formato = SimpleDateFormat("yyyyMMdd HH:mm:ss")
                // The timestamp is refreshed before the age check, so even a keepalive too old to
                // echo still resets the ControlValidezKeepAlive timer.
                ControlValidezKeepAlive.nuevoKA()
                try{
                    val fechaEnviadaPorFCM = formato.parse(fechaHoraEnvio)
                    val fechaActual = Calendar.getInstance()
                    fechaActual.add(Calendar.MINUTE, -15)
                    // A keepalive sent more than 15 minutes before the device clock is not echoed.
                    // A parse failure, including a missing fechahora, is caught and continues.
                    if (fechaActual.time.after(fechaEnviadaPorFCM))
                        return
                }catch(ex: Exception){
                }

                // The keepalive is echoed only when the "logueo" preference is non-empty. The
                // branch returns without posting any notification.
                val logueo = preferences.getString("logueo", "")
                if(0 < logueo!!.length) {
                    EnviarMensajeKeepalive().execute(idMovil, fechaHoraEnvio)
                }
                return
            }
            TIPO_EMERG_OFF          -> {
                // Emergency off clears the flag and moves the ServerBroadcastService alarm to 10
                // seconds from now, with no notification.
                PrincipalActivity.enEmergencia = false
                ServerBroadcastService.ReprogramarAlarma(10 * 1000L)    //10 seg
                return
            }
            TIPO_MENSAJE_LEIDO      -> {
                //actualizar leido en DB
                mensaje         = "Actualizar Leido"
                idMensaje       = intent.getStringExtra("id")
                hora            = intent.getStringExtra("fecha_hora")
                operador        = ""
                idMovil         = preferences.getString("pIdMovil", "0")
                idChofer        = preferences.getString("pIdChofer", "0")
                tipo            = "0"
                idViaje         = "0"
            }
        }

        // FLAG_MUTABLE is added only from Android S; earlier versions get only
        // FLAG_UPDATE_CURRENT.
        val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT

        // The current time truncated to Int is the request code, so each notification keeps its
        // own PendingIntent and its own extras.
        builder.setContentIntent(PendingIntent.getActivity(context,
                                                System.currentTimeMillis().toInt(),
                                                intPpal,
                                                pendingIntentFlags))

        // Solo se guardan los mensajes que no pertenecen a un viaje
        if (!mensaje.isNullOrEmpty() && idViaje.toInt() == 0 && mensaje != "VIAJE OFRECIDO A OTRO MOVIL") {
            // Trip offers carry a non-zero idViaje, so they are not stored; chat messages and read
            // receipts with idViaje 0 are.
            bdd!!.guardarMensajeDeCentral(mensaje, hora, idMensaje, idViaje, operador, tipo, idMovil, idChofer)
        }

        if (tipoPushy == TIPO_VIAJE) { //Notificacion Viaje
            // The countdown runs on the main looper because CountDownTimer delivers its callbacks
            // on the looper of the thread that creates it.
            PrincipalActivity.ofreciendoViaje = true
            val runnable = Runnable {
                // TIEMPO_NOTIFICACION is in seconds; for example, a value of 30 gives 30000 ms,
                // and with no cfg the countdown lasts tAcepta, 20000 ms.
                tiempoAcepta = if (PrincipalActivity.cfg != null) PrincipalActivity.cfg!!.TIEMPO_NOTIFICACION.toLong() * 1000 else tAcepta    //en seg

                // A newer offer replaces the one still counting down.
                tmrPersistencia?.cancel()
                tmrPersistencia = object: CountDownTimer(tiempoAcepta, 1000 ) {
                    override fun onTick(millisUntilFinished: Long) {
                        // Integer division floors the remaining time. For a 20000 ms countdown the
                        // ticks show about 19, 18 and so on, and the sound plays on every fifth
                        // second, such as 15 and 10.
                        val seconds = millisUntilFinished / 1000
                        if (seconds % 5 == 0L)
                            RingtoneManager.getRingtone(ctx, sonidoViaje).play()
                        // The progress bar's maximum is the whole countdown in seconds, and its
                        // current value is the seconds remaining, so the bar shrinks as time runs
                        // out.
                        builder.setSubText(seconds.toString()+"s").setProgress(tiempoAcepta.toInt() / 1000, seconds.toInt(), false)
                        notificationManager!!.notify(1, builder.build())
                        // While the main activity is visible, each tick relaunches it with the
                        // offer extras and removes the notification; the timer itself keeps
                        // running until it finishes or is cancelled.
                        if (PrincipalActivity.actVisible) {
                            intPpal.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intPpal)
                            notificationManager!!.cancel(1)
                        }
                    }

                    // Timeout: the notification is removed and the offer is declined with "false"
                    // and the trip data stored in the fields.
                    override  fun onFinish() {
                        notificationManager!!.cancel(1)

                        RespuestaOfrecimiento(
                                "false", idViaje, idMovil, direccion,
                                comentarios, latitudViaje, longitudViaje, ctx
                        ).execute()    //Time out viaje
                    }
                }.start()
            }
            val mainLooper = Looper.getMainLooper()
            val handler = Handler(mainLooper)
            handler.post(runnable)
        } else if (tipoPushy == TIPO_MENSAJE) { //if Notification Mensaje
            // Every chat-type push plays the default notification sound, including system notices
            // that post no notification.
            RingtoneManager.getRingtone(ctx, defaultUri).play()
            // Pushes without an operador extra are treated as system notices and get no
            // notification; only messages that carry an operador are notified.
            if (null == operador) {
                // The upper-cased text is compared, so any casing of the phrase matches. The
                // postulation dialog is closed through an activity relaunch when the activity is
                // visible; otherwise only a flag is set for later.
                if (mensaje?.uppercase(Locale.getDefault()).contentEquals("VIAJE OFRECIDO A OTRO MOVIL")) {
                    if (PrincipalActivity.actVisible && DialogPostulacion.dialogoPostulacionActivo) {
                        val intentMain = Intent(context, PrincipalActivity::class.java)
                        intentMain.putExtra("postulacionCancelada", true)
                        intentMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        context.startActivity(intentMain)
                    } else if (!PrincipalActivity.actVisible && DialogPostulacion.dialogoPostulacionActivo) {
                        PrincipalActivity.postulacionResuelta = true
                    }
                }
                else {
                    PrincipalActivity.alertaIn.postValue(1)
                    // The text is lower-cased before comparing. On a match, alertaIn receives 1
                    // and then 3, so observers may see both values.
                    if (mensaje?.lowercase().contentEquals("negativo autorizado"))
                        PrincipalActivity.alertaIn.postValue(3)
                }
            } else {
                // With the messaging screen open, the list is reloaded on its UI thread and no
                // notification is posted.
                if (enMensajeria && null != actMensajeria) { // Update UI from the UI thread
                    actMensajeria!!.runOnUiThread {
                        actMensajeria!!.obtenerMensajes()
                    }
                    return
                }
                // Messages use notification id 0 and offers use id 1, so a message never replaces
                // an active offer countdown.
                notificationManager!!.notify(0, builder.build())
                PrincipalActivity.alertaIn.postValue(2)
            }
        }
        else if(tipoPushy==TIPO_MENSAJE_LEIDO && enMensajeria){
            if (null != actMensajeria) {
                // Update UI from the UI thread
                actMensajeria!!.runOnUiThread { actMensajeria!!.obtenerMensajes() }
            }
        }
    }

    /**
     * Sends the keepalive echo off the main thread. Concatenating with "" turns a null id or time
     * into the text "null" rather than failing.
     */
    inner class EnviarMensajeKeepalive : AsyncTask<String, Void, Boolean>() {
        override fun doInBackground(vararg params: String): Boolean? {
            val ws = WebService(ctx)
            return ws.enviarKeepAlive("" + params[0], "" + params[1])
        }

        override fun onPostExecute(resultado: Boolean) {
            super.onPostExecute(resultado)
        }
    }

    /**
     * Runs when the offer notification is dismissed. It clears desdeVerViaje, removes notification
     * 1 and stops the shared countdown so onFinish does not decline a second time.
     */
    class NotificationCancelButtonReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            val pre = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
            val editorV: SharedPreferences.Editor = pre.edit()
            editorV.putBoolean("desdeVerViaje", false)
            editorV.apply()

            val notManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notManager.cancel(1)
            if (tmrPersistencia != null)
                tmrPersistencia!!.cancel()

            // The decline is sent only when there is Internet and no DialogViaje is open;
            // otherwise, with no connection, the driver only sees a toast.
            if (Funciones.hayInternet(context)){
                if(!DialogViaje.dialogoViajeActivo)
                RespuestaOfrecimiento(
                        "false", intent.getStringExtra("idViaje").toString(),
                        intent.getStringExtra("idMovil"), intent.getStringExtra("direccion"),
                        intent.getStringExtra("comentarios"), intent.getStringExtra("latitudV"),
                        intent.getStringExtra("longitudV"), context
                ).execute()
            }
            else
                Toast.makeText(context, R.string._dlg_sinInternet, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The service body does nothing; all keepalive monitoring lives in the static members of its
     * companion.
     */
    class ControlValidezKeepAlive : IntentService("ControlValidezKA") {

        override fun onHandleIntent(intent: Intent?) {
        }

        companion object {
            const val TAG            = "ControlValidezKA"
            /**
             * Interval in milliseconds between two checks of the keepalive age.
             */
            const val EVENTO_FREC    = 5 * 1000L
            lateinit var contexto: Context
            lateinit var dialogo: AlertDialog
            lateinit var alarma: AlarmManager
            /**
             * run and stop build the same intent with this request code, so stop cancels exactly
             * the alarm that run scheduled.
             */
            const val REQUEST_CODE     = 98624
            /**
             * Set by the dialog's neutral button. It is cleared only when a fresh keepalive
             * arrives again, so the warning can come back after a recovery.
             */
            var noVolverAMostrar       = false

            /**
             * Epoch milliseconds of the last keepalive; 0 until nuevoKA first runs.
             */
            var tsUltKA: Long = 0
            // Umbrales en segundos desde el ultimo keepalive
            var tiempoAmarillo: Long = 0
            var tiempoRojo: Long = 0
            var tiempoAlerta: Long = 0

            class KeepAliveReceiver: BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // With tsUltKA still 0, this difference is the whole epoch time in seconds, so
                    // the first check lands in the alert branch unless a keepalive has arrived.
                    val segundosDesdeUltKA: Long = (System.currentTimeMillis() - tsUltKA)/1000
                    System.out.println("ka diff: $segundosDesdeUltKA")
                    // dialogo is read here, so set must have run before the first alarm. A fresh
                    // keepalive hides the warning and shows state 1.
                    if( segundosDesdeUltKA < tiempoAmarillo) {
                        if (dialogo.isShowing) {
                            dialogo.dismiss()
                        }
                        // States 1 and 2 never overwrite 3; only the keepalive push in onReceive
                        // posts 1 over it.
                        if(PrincipalActivity.estadoDatos.value==null || PrincipalActivity.estadoDatos.value!=3)
                            PrincipalActivity.estadoDatos.value = 1 //Todo ok
                        noVolverAMostrar = false
                    } else if( tiempoAmarillo <= segundosDesdeUltKA && segundosDesdeUltKA <= tiempoRojo) {
                        if(PrincipalActivity.estadoDatos.value==null || PrincipalActivity.estadoDatos.value!=3)
                            PrincipalActivity.estadoDatos.value = 2  //canal lento
                    } else if( tiempoRojo <= segundosDesdeUltKA && segundosDesdeUltKA <= tiempoAlerta) {
                        PrincipalActivity.estadoDatos.value = 3  //desconexion total
                    } else if(tiempoAlerta < segundosDesdeUltKA) {
                        // show can fail when the context of the dialog is no longer valid; such
                        // failures are ignored and the check goes on.
                        try {
                            if (!noVolverAMostrar)
                                dialogo.show()
                        } catch (e: Exception) //BadTokenException
                        {
                        }
                    }
                    // Each check schedules the next one, so the alarm repeats every EVENTO_FREC
                    // for as long as contexto is set.
                    if( ::contexto.isInitialized)
                        run()
                }
            }

            /**
             * Parses the three thresholds, in seconds, from string resources and builds the
             * warning dialog on the given context; later checks use these values.
             */
            fun set(ctx: Context) {
                contexto        = ctx
                tiempoAmarillo  = ctx.resources.getString(R.string.tiempo_KAamarillo).toLong()
                tiempoRojo      = ctx.resources.getString(R.string.tiempo_KARojo).toLong()
                tiempoAlerta    = ctx.resources.getString(R.string.tiempo_KAAlerta).toLong()
                //Configurar AlertDialog
                dialogo = AlertDialog.Builder(contexto)
                    .setTitle("Atención")
                    .setMessage("Detectada mala comunicación con central.\nPor favor revise su conexión y en caso de ser necesario\ncontacte a la agencia.")
                    .setCancelable(true)
                    .setPositiveButton("OK"){
                        dlg, _ -> dlg.dismiss()
                    }
                    .setNeutralButton("No volver a mostrar"){
                        dlg, _ -> noVolverAMostrar = true
                        dlg.dismiss()
                    }.create()
            }
            /**
             * Called for every keepalive push, including ones too old to echo.
             */
            fun nuevoKA() {
                tsUltKA = System.currentTimeMillis()
                System.out.println("keep alive timestamp")
            }
            /**
             * Schedules one exact alarm EVENTO_FREC after now on the elapsed-realtime clock. This
             * clock does not wake the device, so a check that falls during sleep runs only once
             * the device wakes.
             */
            fun run() {
                val intent              = Intent(contexto, KeepAliveReceiver::class.java)
                val pendingIntentFlags  = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

                val pendingIntent       = PendingIntent.getBroadcast(contexto, REQUEST_CODE, intent, pendingIntentFlags)

                alarma = contexto.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                alarma?.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + EVENTO_FREC, pendingIntent)

            }
            /**
             * Cancels only the next pending check; because KeepAliveReceiver reschedules itself, a
             * check already running may set a new alarm after this call.
             */
            fun stop() {
                val intent              = Intent(contexto, KeepAliveReceiver::class.java)
                val pendingIntentFlags  = PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

                val pendingIntent       = PendingIntent.getBroadcast(contexto, REQUEST_CODE, intent, pendingIntentFlags)

                alarma?.cancel(pendingIntent)
            }

        }

    }

}
