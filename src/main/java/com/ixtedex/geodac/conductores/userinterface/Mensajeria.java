/*
 * Shows the driver's message history from the local database in a RecyclerView and lets the driver
 * send new text messages to the central through a web service call on a background task. On
 * creation the activity registers itself and a flag with PushReceiver, and it clears that flag
 * when it exits or is destroyed. It reads login, terms acceptance and driver data from the
 * "Preferencias" shared preferences. Views must be found before the listeners are attached, and
 * bdd must exist before obtenerMensajes runs, because that method reads through it. Each
 * successful send is stored locally with the id the central returns, and the list is then
 * reloaded. Predefined suggestion texts are fetched once, cached in preferences, and shown in a
 * list that fills the text box when an item is picked.
 */
package com.ixtedex.geodac.conductores.userinterface;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.funciones.BaseDeDatos;
import com.ixtedex.geodac.conductores.funciones.PushReceiver;
import com.ixtedex.geodac.conductores.objetos.Mensaje;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.tasks.ObtenerMensajesPredefinidos;
import com.ixtedex.geodac.conductores.userinterface.adapter.MensajesAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Mensajeria extends Activity {

    EditText edtMensaje;
    FloatingActionButton btnEnviar;
    ImageButton btnSugerencias, btnEliminarBarra, btnBorrar, btnSalir;
    Button btnSiguiente;
    Button btnAnterior;
    Button btnEliminar;
    TextView txtHora;
    TextView txtMensaje;
    TextView txtRecibido;
    /**
     * Mobile number taken from the launching intent; when it stays empty, findViews hides the send
     * button and text box, and it is passed as the first argument to every send.
     */
    String nroMovil = "";
    /**
     * Sender label sent with every message, built in onCreate as "(idChofer) nombre".
     */
    String chofer = "";
    /**
     * Passed to PushReceiver in onCreate; the receiver's flag is reset to false by onDestroy and
     * by the exit button, not through this field.
     */
    boolean enMensajeria = true;
    /**
     * Set true while the delete-all dialog is shown and false when either button is pressed or
     * when the dialog could not be shown.
     */
    boolean dialogoVisible = false;
    /**
     * Activity-level message object: the send button sets its state to 2 before each send, and it
     * is not the object stored for the sent text.
     */
    Mensaje msj = new Mensaje();
    BaseDeDatos bdd;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    ListView listSugerencias;
    ArrayList<String>  mensajes;
    RecyclerView rvmensajes;
    /**
     * Rows last loaded by obtenerMensajes; indiceMensaje walks this same list in the one-by-one
     * navigation methods.
     */
    List<Mensaje> listMsjs;
    public MensajesAdapter adapter;
    LinearLayout lyHoraDibujo;
    /**
     * Position in listMsjs of the message shown in the single-message view; the navigation methods
     * keep it between 0 and size - 1.
     */
    int indiceMensaje;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Unlike onCreate, this read has no null check on the extras.
        nroMovil = getIntent().getExtras().getString("nroMovil");
        obtenerMensajes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PushReceiver.Companion.setEnMensajeria(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mensajeria);
        // Registers this screen with the push receiver together with the enMensajeria flag (true).
        PushReceiver.Companion.setEnMensajeria(enMensajeria);
        PushReceiver.Companion.setActMensajeria(this);
        prefs = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        editor = prefs.edit();
        // Must run before findViews, because findViews hides the send controls when nroMovil is
        // still empty.
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("nroMovil") != null)
            nroMovil = getIntent().getExtras().getString("nroMovil");
        //Encuentro los controles por id
        findViews();
        //Sumo algunas funcionalidades
        createEvents();
        SharedPreferences prf = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        // With no stored login, the exit button's handler runs: it clears the push flag and
        // finishes the activity.
        if (prf.getString("logueo", "").equals(""))
            btnSalir.callOnClick();
        // finish() only schedules the close; the rest of onCreate still runs, so the database and
        // list below are still set up.
        if (!prf.getBoolean("aceptoTerminos", false)) {
            Toast.makeText(Mensajeria.this, "Por favor acepte los términos desde el botón mensajes, gracias.", Toast.LENGTH_LONG).show();
            finish();
        }

        if (!prf.getBoolean("aceptoTerminos", false)) {
            Toast.makeText(Mensajeria.this, "Por favor acepte los términos desde el botón mensajes, gracias.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Example: pIdChofer "7" and pNombre "X" give "(7) X".
        chofer = "(" + prf.getString("pIdChofer", "") + ") " + prf.getString("pNombre", "");

        // The database version comes from a string resource, so it must hold a plain integer or
        // parseInt throws.
        int DB_version = Integer.parseInt(getResources().getString(R.string.DB_version));
        bdd = new BaseDeDatos(Mensajeria.this, getResources().getString(R.string.DB_nombre), null, DB_version);
        obtenerMensajes();
        PrincipalActivity.alertaIn.postValue(4);
    }

    private void findViews() {
        edtMensaje = findViewById(R.id.msgEditText);
        btnSalir = findViewById(R.id.msgButtonVolver);
        btnEnviar = findViewById(R.id.msgButtonEnviar);
        btnSugerencias = findViewById(R.id.btn_sugerencias);
        btnBorrar = findViewById(R.id.btn_borrar);
        listSugerencias = findViewById(R.id.lv_sugerencias);
        txtHora = findViewById(R.id.msgTextViewHora);
        txtMensaje = findViewById(R.id.msgTextViewMensaje);
        txtRecibido = findViewById(R.id.msgRecibido);
        lyHoraDibujo = findViewById(R.id.linearLayoutHoraDibujo);
        btnEliminarBarra = findViewById(R.id.ib_eliminar);
        btnEliminarBarra.setColorFilter(getResources().getColor(R.color.blancoblanco));
        rvmensajes = findViewById(R.id.msj_lista);
        if (nroMovil.isEmpty()) {
            btnEnviar.setVisibility(View.GONE);
            edtMensaje.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the rows of type "msj", creating the adapter the first time and otherwise giving it
     * the new list and announcing its last position as inserted. Errors while loading are
     * swallowed, and the finally block always scrolls to the last row. Example: with 5 rows it
     * notifies position 4 and scrolls to 4.
     */
    public void obtenerMensajes() {
        try {
            listMsjs = bdd.obtenerMensajes("msj");
            if (adapter == null) {
                adapter = new MensajesAdapter(listMsjs, rvmensajes);
            } else {
                adapter.setListaMensajes(listMsjs);
                adapter.notifyItemInserted(listMsjs.size() - 1);
            }
            rvmensajes.setAdapter(adapter);
        } catch (Exception e) {
        } finally {
            // Runs even after a failed load, and throws if no adapter was ever attached.
            rvmensajes.scrollToPosition(Objects.requireNonNull(rvmensajes.getAdapter()).getItemCount() - 1);

        }
    }

    /**
     * Resets the single-message view to its empty state: the navigation buttons and the time row
     * are hidden and the empty-message text is shown.
     */
    private void ocultarControlesMsjsTodos() {
        btnSiguiente.setVisibility(View.GONE);
        btnAnterior.setVisibility(View.GONE);
        btnEliminar.setVisibility(View.GONE);
        lyHoraDibujo.setVisibility(View.GONE);
        txtMensaje.setText(R.string._msgMsgVacio);
    }

    /**
     * Used when the last message is shown: Siguiente is disabled and hidden; passing true also
     * hides Anterior, which fits a list with only one message, while false keeps it visible.
     */
    private void ocultarControlesMsjsSiguientes(boolean anteriorAtras) {
        btnAnterior.setEnabled(true);
        btnSiguiente.setEnabled(false);
        btnSiguiente.setVisibility(View.INVISIBLE);
        //En caso de que vaya a los msgs anteriores
        if (anteriorAtras) {
            btnAnterior.setEnabled(false);
            btnAnterior.setVisibility(View.INVISIBLE);
        } else {
            btnAnterior.setEnabled(true);
            btnAnterior.setVisibility(View.VISIBLE);
        }

        btnEliminar.setVisibility(View.VISIBLE);
        btnEliminar.setEnabled(true);
        lyHoraDibujo.setVisibility(View.VISIBLE);
    }

    /**
     * Used when the first message is shown: Anterior is disabled and hidden, and Siguiente,
     * Eliminar and the time row are shown.
     */
    private void ocultarControlesMsjsAnteriores() {
        btnSiguiente.setEnabled(true);
        btnAnterior.setEnabled(false);
        btnAnterior.setVisibility(View.INVISIBLE);

        //Siempre que vaya a uno anterior, el siguiente se activa
        btnSiguiente.setEnabled(true);
        btnSiguiente.setVisibility(View.VISIBLE);

        btnEliminar.setVisibility(View.VISIBLE);
        btnEliminar.setEnabled(true);
        lyHoraDibujo.setVisibility(View.VISIBLE);
    }

    private void mostrarControlesMsjs() {
        btnAnterior.setEnabled(true);
        btnAnterior.setVisibility(View.VISIBLE);
        btnSiguiente.setEnabled(true);
        btnSiguiente.setVisibility(View.VISIBLE);
        btnEliminar.setVisibility(View.VISIBLE);
        btnEliminar.setEnabled(true);
    }

    /**
     * Writes time and text to the detail views. Negative ids show no sent/received label and are
     * rewritten on the passed object: -1 becomes 0 and any other negative becomes
     * Integer.MAX_VALUE, so the next display of that object shows a label.
     */
    private void mostrarMensaje(Mensaje msj) {
        Integer valorId = msj.getId();
        txtHora.setText(msj.getFechaHora());
        txtMensaje.setText("Mensaje:\n" + (msj.getMensaje()));

        //Los ids negativos no muestran si el mensaje fue recibido o enviado
        if (valorId < 0) {
            txtRecibido.setText("");
            if (valorId == -1) {
                msj.setId(0);
            } else
                msj.setId(Integer.MAX_VALUE);
        } else if (valorId >= 0) {
            // getDesdeCentral true means the message came from the central and is labelled
            // received; otherwise it is labelled sent.
            txtRecibido.setText(msj.getDesdeCentral() ? R.string._msg_recibido : R.string._msg_enviado);
        }
    }

    /**
     * Steps back one message. Example: at index 1 it shows item 0, sets the index to 0, shows all
     * controls, and then the second check hides Anterior because the start has been reached.
     */
    private void mostrarMsjAnterior() {
        if (indiceMensaje != 0) {
            mostrarMensaje(listMsjs.get(indiceMensaje - 1));
            indiceMensaje--;
            mostrarControlesMsjs();
        }
        if (indiceMensaje == 0) {
            ocultarControlesMsjsAnteriores();
        }
    }

    /**
     * Steps forward one message. Example: with 3 messages at index 1 it shows item 2, sets the
     * index to 2, and then the end check hides Siguiente while Anterior stays visible.
     */
    private void mostrarMsjSiguiente() {
        if (indiceMensaje != (listMsjs.size() - 1)) {
                mostrarMensaje(listMsjs.get(indiceMensaje + 1));
                indiceMensaje++;
                mostrarControlesMsjs();
        }
        //Caso donde no mas mensajes siguientes
        if (indiceMensaje == (listMsjs.size() - 1)) {
            ocultarControlesMsjsSiguientes(false);
        }
    }


    private void createEvents() {
        // Toggles the suggestion list. If nothing is cached in preferences, it fetches the list on
        // a background task and caches any non-null result; otherwise it parses the cached JSON.
        btnSugerencias.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listSugerencias.getVisibility() == View.VISIBLE) {
                    listSugerencias.setVisibility(View.GONE);
                } else {
                    if (prefs.getString("mensajesPredefinidos", "").equals("")) {
                        ObtenerMensajesPredefinidos task = new ObtenerMensajesPredefinidos(v.getContext(), new ObtenerMensajesPredefinidos.listenerObtMsj() {
                            @Override
                            public void onFinish(String result) {
                                // A null result is not cached, so the next open tries the fetch
                                // again and the list stays empty meanwhile.
                                if (result!=null) {
                                    editor.putString("mensajesPredefinidos", result).apply();
                                    mensajes = convertirJsonEnArray(result);
                                } else
                                    mensajes = new ArrayList<>();
                                listSugerencias.setAdapter((new ArrayAdapter(getApplicationContext(), R.layout.item_predeterminados, mensajes)));

                            }
                        });
                        task.execute();
                    } else {
                        mensajes = convertirJsonEnArray(prefs.getString("mensajesPredefinidos", ""));
                        listSugerencias.setAdapter((new ArrayAdapter(getApplicationContext(), R.layout.item_predeterminados, mensajes)));
                    }
                    // Runs right after the fetch starts, so the list becomes visible before
                    // onFinish sets its adapter.
                    listSugerencias.setVisibility(View.VISIBLE);
                }
            }
        });
        listSugerencias.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item text includes the "n - " number prefix added by convertirJsonEnArray,
                // so that prefix is copied into the text box as well.
                String selectedItem = listSugerencias.getAdapter().getItem(position).toString();
                edtMensaje.setText(selectedItem);
                listSugerencias.setVisibility(View.GONE);
            }
        });

        edtMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scrolls to the newest message half a second after a tap, and only when the list
                // has more than one item.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Objects.requireNonNull(rvmensajes.getAdapter()).getItemCount() > 1) {
                            rvmensajes.smoothScrollToPosition
                                    (Objects.requireNonNull(rvmensajes.getAdapter()).getItemCount() - 1);
                        }
                    }
                }, 500);
            }
        });
        edtMensaje.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The same delayed scroll runs on every focus change, whether focus is gained or
                // lost.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Objects.requireNonNull(rvmensajes.getAdapter()).getItemCount() > 1) {
                            rvmensajes.smoothScrollToPosition
                                    (Objects.requireNonNull(rvmensajes.getAdapter()).getItemCount() - 1);
                        }
                    }
                }, 500);
            }
        });

        //Si apreta enter desde el teclado que envie el mensaje
        edtMensaje.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int accion, KeyEvent event) {
                boolean processed = false;
                // The keyboard's Done action sends only when the text is non-empty, so a single
                // character passes here even though the send button requires at least 2.
                if (accion == EditorInfo.IME_ACTION_DONE) {
                    try {
                        if (edtMensaje.getText().length() == 0) {
                            Toast.makeText(Mensajeria.this, getResources().getString(R.string._msg_no_hay_texto), Toast.LENGTH_SHORT).show();
                        } else {
                            new EnviarMensajeACentral().execute(nroMovil, edtMensaje.getText().toString(), chofer);
                            edtMensaje.setText("");
                        }
                    } catch (Exception e) {
                        Toast.makeText(Mensajeria.this, getString(R.string._msg_no_pudo_enviar_mensaje), Toast.LENGTH_SHORT).show();
                    }
                    // Reports the Done action as handled, whether the send started, was refused or
                    // failed.
                    processed = true;
                }
                return processed;
            }
        });

        edtMensaje.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any text change hides the suggestion list, and the clear button is shown only while
            // there is text.
            @Override
            public void afterTextChanged(Editable s) {
                if (listSugerencias.getVisibility() == View.VISIBLE)
                    listSugerencias.setVisibility(View.GONE);
                if (s.toString().length() > 0)
                    btnBorrar.setVisibility(View.VISIBLE);
                else
                    btnBorrar.setVisibility(View.GONE);
            }
        });

        btnBorrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the box also fires afterTextChanged, which hides this button again.
                edtMensaje.setText("");
            }
        });

        btnSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Exits the screen; onDestroy clears the same flag again.
                PushReceiver.Companion.setEnMensajeria(false);
                finish();
            }
        });

        btnEliminarBarra.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirming deletes every stored message; see mostrarDialogo.
                mostrarDialogo("¿Desea eliminar todos los mensajes?");
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Requires at least 2 characters; shorter text only shows the "no text" toast.
                    if (!tieneTextoEscrito())
                        Toast.makeText(Mensajeria.this, getResources().getString(R.string._msg_no_hay_texto), Toast.LENGTH_SHORT).show();
                    else {
                        msj.setEstadoMsj(2);
                        // Arguments are in the order the task reads them: mobile number, text,
                        // sender label. The box is cleared right away, and the task puts the text
                        // back if the send fails.
                        new EnviarMensajeACentral().execute(nroMovil, edtMensaje.getText().toString(), chofer);
                        edtMensaje.setText("");
                    }
                } catch (Exception e) {
                    Toast.makeText(Mensajeria.this, getString(R.string._msg_no_pudo_enviar_mensaje), Toast.LENGTH_SHORT).show();
                }
            }

            private boolean tieneTextoEscrito() {
                return edtMensaje.getText().length() >= 2;
            }
        });

    }

    /**
     * Builds a cancelable yes/no dialog. Yes deletes all messages through bdd and reloads the
     * list. If the activity is already finishing, the message is shown as a long toast instead and
     * dialogoVisible stays false.
     */
    public void mostrarDialogo(String mensaje) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(Mensajeria.this);
        dialog.setTitle(getResources().getString(R.string._atencion));
        dialog.setMessage(mensaje);
        dialog.setCancelable(true);
        dialog.setNegativeButton(R.string._no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogoVisible = false;
            }
        });
        dialog.setPositiveButton(R.string._si, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                bdd.eliminarMensajes();
                obtenerMensajes();
                dialogoVisible = false;
            }
        });

        AlertDialog dialogoCreado = dialog.create();

        if (!isFinishing()) {
            dialogoCreado.show();
            dialogoVisible = true;
        } else {
            Toast.makeText(Mensajeria.this, mensaje, Toast.LENGTH_LONG).show();
            dialogoVisible = false;
        }
    }

    private ArrayList<String> convertirJsonEnArray(String json) {
        // Numbering of the suggestions starts at 1.
        int con = 1;
        ArrayList<String> lista = new ArrayList<>();
        // Null or malformed JSON yields an empty list. JSON of another shape (no array, or an
        // entry without a text "_mensaje") ends the list at the entries read before it.
        if (json != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray jArray = parser.parse(json).getAsJsonArray();
                for (JsonElement obj : jArray) {
                    JsonObject jObject = obj.getAsJsonObject();
                    // Example: [{"_mensaje":"Hola"},{"_mensaje":"Ok"}] gives "1 - Hola" and "2 -
                    // Ok".
                    lista.add(con + " - " + jObject.get("_mensaje").getAsString());
                    con++;
                }
            } catch (RuntimeException ignored) {
            }
        }
        return lista;
    }


    /**
     * Sends one message on a background thread. params[0] is the mobile number, params[1] the text
     * and params[2] the sender label. A result above zero is taken as the central's id for the
     * message and stored with it; any other result restores the text in the box and shows an error
     * toast.
     */
    public class EnviarMensajeACentral extends AsyncTask<String, Void, Integer> {
        String mensajeEnviado = "";

        @Override
        protected void onPreExecute() {
            // Reloads the list on the UI thread before the network call starts.
            obtenerMensajes();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            WebService web = new WebService(Mensajeria.this);
            // The text is kept in a field so onPostExecute can save it or put it back without the
            // original arguments.
            mensajeEnviado = "" + params[1];
            return web.enviarMensajeACentral(params[0] + "", params[1] + "", params[2] + "");
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            if (resultado > 0) {
                //resultado devuelve el idMensaje recibido en Central
                bdd.guardarMensajeEnviado(mensajeEnviado, resultado.toString());
                obtenerMensajes();
            } else {
                edtMensaje.setText(mensajeEnviado);
                Toast.makeText(Mensajeria.this, getString(R.string._msg_no_pudo_enviar_mensaje), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(resultado);
        }
    }

    /**
     * Shows a non-cancelable progress dialog while doInBackground builds a WebService for this
     * activity and returns true; onPostExecute dismisses the dialog and shows an error toast only
     * for a false result.
     */
    public class MarcarMensajeLeido extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pd;

        public MarcarMensajeLeido() {
            pd = new ProgressDialog(Mensajeria.this);
        }

        @Override
        protected void onPreExecute() {
            pd.setMessage(getResources().getString(R.string._msg_marcando_leido));
            pd.show();
            // Cancelable is set after show(), on the dialog that is already visible.
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            new WebService(Mensajeria.this);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (pd.isShowing() || pd != null)
                pd.dismiss();
            if (!resultado) {
                Toast.makeText(Mensajeria.this, getString(R.string._msg_no_pudo_marcar), Toast.LENGTH_SHORT).show();
            }
            super.onPostExecute(resultado);
        }
    }
}
