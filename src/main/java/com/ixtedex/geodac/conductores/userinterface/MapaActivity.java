/*
 * Shows a map for one mobile: its own position, plus either the surrounding trips and mobiles, the
 * stops coloured by how many mobiles are near them, or a single passenger or postulación
 * destination. onCreate reads the intent extras and starts obtenerDatosMoviles. Its onPostExecute
 * stores the mobile in the static movilObtenido, may fetch markers through ObtenerMarcadoresMapa
 * and parse them into marcadores with convertirJsonEnArray, and then calls ConformarMapa.
 * ConformarMapa clears and redraws the whole map each time it runs. The view toggle buttons,
 * onMapReady and LocationReceiver also call it, and the chosen view is kept in the preferences
 * under mapa_vista between openings.
 */
package com.ixtedex.geodac.conductores.userinterface;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.dialog.DialogViajeMapa;
import com.ixtedex.geodac.conductores.objetos.MarcadorMapa;
import com.ixtedex.geodac.conductores.objetos.Movil;
import com.ixtedex.geodac.conductores.objetos.ViajePostulacion;
import com.ixtedex.geodac.conductores.soap.WebService;
import com.ixtedex.geodac.conductores.tasks.ObtenerMarcadoresMapa;

import java.util.ArrayList;

public class MapaActivity extends AppCompatActivity implements OnMapReadyCallback {

    SharedPreferences preferencias;
    SharedPreferences.Editor editor;
    GoogleMap map;

    public DialogViajeMapa dialogViajeMapa;

    FloatingActionButton btnVolver;
    ImageButton btnMaps;
    Button btnDerecho,btnIzquierdo;
    FloatingActionButton btnRef;
    LinearLayout refParadas,refViajes;
    TextView mapaCantidad1,mapaCantidad2,mapaCantidad3,mapaCantidad4;

    /**
     * Read from the intent extras; it is sent to both web fetches and used as the title of mobile
     * markers.
     */
    Integer idMovil;
    /**
     * Destination coordinates kept as text, possibly with a comma as decimal separator; an empty
     * string means there is no destination, which hides the navigation button and skips the
     * passenger marker.
     */
    String latitudViaje;
    String longitudViaje;
    /**
     * Holds VISTA_VIAJES or VISTA_PARADAS; it decides which markers ConformarMapa draws and which
     * button is highlighted.
     */
    Integer vista;
    private final int VISTA_VIAJES = 0;
    private final int VISTA_PARADAS = 1;
    /**
     * Stays null until the marker fetch returns a non-empty result; ConformarMapa treats null and
     * empty alike and draws no extra markers.
     */
    private ArrayList<MarcadorMapa> marcadores = null;
    /**
     * When present, the map shows only the mobile and this destination, and the view toggles and
     * free-mobile legend are hidden.
     */
    ViajePostulacion viajePostulacion = null;

    private LocationReceiver locationReceiver ;

    /**
     * Static, so it outlives this instance; onCreate resets it before each fetch, and
     * LocationReceiver updates its coordinates in place.
     */
    public static Movil movilObtenido;

    /**
     * Set to false by the back button so that a fetch finishing later skips the progress dismissal
     * and the error dialog.
     */
    public boolean actMap = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapa);

        preferencias = getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        editor = preferencias.edit();

        dialogViajeMapa = new DialogViajeMapa();

        //Iniciamos los elementos view
        btnVolver = findViewById(R.id.map_buttonVolver);
        btnMaps = findViewById(R.id.map_dirPasajero);

        btnRef = findViewById(R.id.btn_ref);
        refParadas = findViewById(R.id.referencia_paradas);
        refViajes = findViewById(R.id.referencia_viajes);

        btnIzquierdo = findViewById(R.id.btn_izquierdo);
        btnDerecho = findViewById(R.id.btn_derecho);

        //Cantidades configurables de las referencias
        cargarCantidades();

        // Restores the last chosen view; with no stored value it starts on the trips view.
        vista = preferencias.getInt("mapa_vista", VISTA_VIAJES);
        //Cambiamos el texto del boton si el tipo de despacho es PARADAS
        if(PrincipalActivity.cfg.getTIPO_DESPACHO().equals("PARADAS")){
            btnIzquierdo.setText("Paradas");
        }

        // The active view's button is tinted celeste and the other dark grey; setearVistaParadas
        // and setearVistaViajes repeat the same pairing.
        if(vista == VISTA_VIAJES){
            btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_celeste)));
            btnIzquierdo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        } else {
            btnIzquierdo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_celeste)));
            btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        }

        btnDerecho.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setearVistaViajes();
            }
        });

        btnIzquierdo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setearVistaParadas();
            }
        });

        btnRef.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Outside the trip state the button toggles the legend of the current view; in the
                // trip state it always hides the free-mobile block and toggles only the trips
                // legend.
                if(PrincipalActivity.idEstadoActual != PrincipalActivity.EST_CON_VIAJE){
                    if (vista == VISTA_PARADAS) {
                        if (refParadas.getVisibility() == View.VISIBLE) {
                            refParadas.setVisibility(View.GONE);
                        } else {
                            refParadas.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (refViajes.getVisibility() == View.VISIBLE) {
                            refViajes.setVisibility(View.GONE);
                        } else {
                            refViajes.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    LinearLayout libres = findViewById(R.id.layout_mov_libres);
                    libres.setVisibility(View.GONE);

                    if (refViajes.getVisibility() == View.VISIBLE) {
                        refViajes.setVisibility(View.GONE);
                    } else {
                        refViajes.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        btnVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                actMap = false;
            }
        });

        btnMaps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The coordinates go into a navigation URI for the Maps app, with commas turned
                // into dots so the decimal separator is a dot; the button is only visible when
                // both values are non-empty.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+latitudViaje.replace(",",".")+","+longitudViaje.replace(",","."));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        //Obtenemos parametros de la actividad padre
        idMovil = getIntent().getExtras().getInt("idMovil");

        latitudViaje = getIntent().getExtras().getString("latViaje","");
        longitudViaje = getIntent().getExtras().getString("longViaje","");

        viajePostulacion = (ViajePostulacion) getIntent().getSerializableExtra("viajePostulacion");
        // A postulación replaces any latViaje and longViaje extras with its own coordinates and
        // hides the view toggles and legends, since only the destination is shown.
        if(viajePostulacion != null) {
            latitudViaje = String.valueOf(viajePostulacion.getLatitud());
            longitudViaje = String.valueOf(viajePostulacion.getLongitud());
            LinearLayout libres = findViewById(R.id.layout_mov_libres);
            libres.setVisibility(View.GONE);
            refViajes.setVisibility(View.GONE);

            btnDerecho.setVisibility(View.GONE);
            btnIzquierdo.setVisibility(View.GONE);
        }

        if(!latitudViaje.isEmpty() && !longitudViaje.isEmpty()) {
            btnMaps.setVisibility(View.VISIBLE);
        }

        Log.d("mapcreate", "latlong: " + latitudViaje + " + " + longitudViaje);

        // The chain runs in this order: the mobile fetch, then the marker fetch (skipped in state
        // 2 or with a postulación), then ConformarMapa. ConformarMapa draws on the map stored by
        // onMapReady, which draws itself if the data came first. The last screen's mobile is
        // dropped so that only this fetch's is drawn.
        movilObtenido = null;
        new obtenerDatosMoviles().execute(idMovil);

        //obtenerDatosMovil asyncronicamente, y si obtiene datos validos, ejecuta ConformarMapa desde onPostExecute
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // Registered here and unregistered in onDestroy, so location broadcasts redraw the map
        // only while this activity exists.
        locationReceiver = new LocationReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver,
                new IntentFilter("com.ixtedex.geodac.conductores.locationupdateservice.broadcast"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
    }

    /**
     * Persists the stops view, swaps the button tints, closes both legends and redraws with the
     * current mobile; if the map or mobile is not loaded yet ConformarMapa draws nothing useful
     * and the next call catches up.
     */
    private void setearVistaParadas(){
        vista = VISTA_PARADAS;
        editor.putInt("mapa_vista",vista).apply();
        btnIzquierdo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_celeste)));
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        refViajes.setVisibility(View.GONE);
        refParadas.setVisibility(View.GONE);

        ConformarMapa(movilObtenido);
    }

    /**
     * Mirror of setearVistaParadas for the trips view, using the same preference key.
     */
    private void setearVistaViajes(){
        vista = VISTA_VIAJES;
        editor.putInt("mapa_vista",vista).apply();
        btnDerecho.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_celeste)));
        btnIzquierdo.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.maker_grisoscuro)));
        refViajes.setVisibility(View.GONE);
        refParadas.setVisibility(View.GONE);

        ConformarMapa(movilObtenido);
    }

    /**
     * Fills the four legend rows from the configured thresholds; a first threshold of 0 reads as
     * "Ninguno", and the last row reuses the third threshold with "Más de".
     */
    private void cargarCantidades(){
        mapaCantidad1 = findViewById(R.id.mapa_cantidad_1);
        mapaCantidad2 = findViewById(R.id.mapa_cantidad_2);
        mapaCantidad3 = findViewById(R.id.mapa_cantidad_3);
        mapaCantidad4 = findViewById(R.id.mapa_cantidad_4);

        mapaCantidad1.setText((PrincipalActivity.cfg.getMAPA_CANTIDAD_1() == 0) ? "Ninguno" : "Menos de " + PrincipalActivity.cfg.getMAPA_CANTIDAD_1());
        mapaCantidad2.setText("Menos de " + PrincipalActivity.cfg.getMAPA_CANTIDAD_2());
        mapaCantidad3.setText("Menos de " + PrincipalActivity.cfg.getMAPA_CANTIDAD_3());
        mapaCantidad4.setText("Más de " + PrincipalActivity.cfg.getMAPA_CANTIDAD_3());
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Stored before drawing because ConformarMapa returns early while map is null.
        map = googleMap;
        // Data that arrived before the map is drawn now.
        if (movilObtenido != null) ConformarMapa(movilObtenido);
        if (ActivityCompat.checkSelfPermission(MapaActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(MapaActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        Log.d("map", "creating map");
    }

    /**
     * Redraws everything from scratch: map.clear removes earlier markers, so repeated calls from
     * toggles and location updates never stack duplicates. With a null mobile the map is only
     * cleared and styled, and the camera stays where it was.
     */
    private void ConformarMapa(Movil movil){
        // Until onMapReady stores the map there is nothing to draw on; onMapReady draws then.
        if (map == null) return;
        map.getUiSettings().setMapToolbarEnabled(false); //Ocultamos opciones de marcador que genera el maps.
        map.clear(); //Limpiamos
        map.setMapStyle(new MapStyleOptions(getString(R.string.mapstyleLibre)));
        map.setInfoWindowAdapter(new CustomInfoWindowAdapter(LayoutInflater.from(getApplicationContext())));
        ArrayList<Marker> markerList = new ArrayList<>();

        if(movil != null) {
            LatLng movilBase = new LatLng(movil.getLatitud(), movil.getLongitud());

            //Agregamos el movil libre (ubicacion general)
            Marker movilLibre = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mov_celeste_cir)).position(movilBase).title("Móv.: " + idMovil));
            markerList.add(movilLibre);

            //Listener para abrir el infoWindow cuando se presiona el Marker
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    //Solo abrimos la informacion de los marcadores con datos separados por ¡
                    if(marker.getTitle() != null && marker.getTitle().contains("¡") && viajePostulacion == null){
                        marker.showInfoWindow();
                    }
                    return true;
                }
            });

            //Carga los marcadores comunes a partir del arraylist marcadores (si no hay datos, no hace nada
            if(PrincipalActivity.idEstadoActual != PrincipalActivity.EST_CON_VIAJE && viajePostulacion == null) {
                if (marcadores != null && !marcadores.isEmpty()) {
                    for (MarcadorMapa m : marcadores) {
                        Marker tmp;
                        LatLng tmpAlmacen = new LatLng(m.getLatitud(), m.getLongitud());

                        if (vista == VISTA_VIAJES) {
                            // In the trips view, entries at latitude or longitude 0.0 are skipped.
                            // An entry with a positive nroMovil becomes a green mobile icon;
                            // otherwise a positive nroViaje becomes an azure pin titled with that
                            // trip number. Entries with neither are not drawn.
                            if (m.getLatitud() != 0.0 && m.getLongitud() != 0.0) {
                                if (m.getNroMovil() > 0) {
                                    tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mov_verde_cir)).position(tmpAlmacen).title("Móv.: " + idMovil));
                                    markerList.add(tmp);
                                } else if (Integer.parseInt(m.getNroViaje()) > 0) {
                                    tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).position(tmpAlmacen).title(m.getNroViaje()));
                                    markerList.add(tmp);
                                }
                            }
                        } else if (vista == VISTA_PARADAS) {
                            // Stops are the entries with a negative nroViaje, and their
                            // coordinates are not filtered for zero here. The hue follows the
                            // configured thresholds, with the first one inclusive. For example,
                            // with thresholds 2, 5 and 10, a stop with 3 close and 1 approaching
                            // mobiles sums to 4: it is not at most 2 but is under 5, so it gets
                            // hue 60, yellow.
                            if (Integer.parseInt(m.getNroViaje()) < 0) {
                                float color;
                                int cant = m.getCantCercano() + m.getCantAprox();
                                if (cant <= PrincipalActivity.cfg.getMAPA_CANTIDAD_1()) {
                                    color = 120;
                                } else if (cant < PrincipalActivity.cfg.getMAPA_CANTIDAD_2()) {
                                    color = 60;
                                } else if (cant < PrincipalActivity.cfg.getMAPA_CANTIDAD_3()) {
                                    color = 30;
                                } else {
                                    color = 0;
                                }

                                // The title packs comments, close count and approaching count
                                // separated by ¡, which CustomInfoWindowAdapter splits back into
                                // its rows.
                                tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color)).position(tmpAlmacen).title(m.getComentarios() + "¡" + m.getCantCercano() + "¡" + m.getCantAprox()));
                                markerList.add(tmp);
                            }
                        } else {
                            // Reached for any stored view value other than 0 or 1; it draws both
                            // stop and trip markers, and its first threshold test is strict, so a
                            // sum equal to the first threshold gets hue 60 here.
                            if (Integer.parseInt(m.getNroViaje()) < 0) {
                                float color;
                                int cant = m.getCantCercano() + m.getCantAprox();
                                if (cant < PrincipalActivity.cfg.getMAPA_CANTIDAD_1()) {
                                    color = 120;
                                } else if (cant < PrincipalActivity.cfg.getMAPA_CANTIDAD_2()) {
                                    color = 60;
                                } else if (cant < PrincipalActivity.cfg.getMAPA_CANTIDAD_3()) {
                                    color = 30;
                                } else {
                                    color = 0;
                                }

                                tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(color)).position(tmpAlmacen).title(m.getComentarios() + "¡" + m.getCantCercano() + "¡" + m.getCantAprox()));
                                markerList.add(tmp);
                            }

                            if (m.getLatitud() != 0.0 && m.getLongitud() != 0.0) {
                                if (m.getNroMovil() > 0) {
                                    tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mov_verde_cir)).position(tmpAlmacen).title("Móv.: " + idMovil));
                                    markerList.add(tmp);
                                } else if (Integer.parseInt(m.getNroViaje()) > 0) {
                                    tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).position(tmpAlmacen).title(m.getNroViaje()));
                                    markerList.add(tmp);
                                }
                            }
                        }
                    }
                }
            }
            //Agregamos el marcador para el viaje seleccionado si no es nulo
            else if(!latitudViaje.isEmpty() && !longitudViaje.isEmpty()) {
                btnIzquierdo.setVisibility(View.GONE);
                btnDerecho.setVisibility(View.GONE);

                LatLng viaje = new LatLng(Double.parseDouble(latitudViaje.replace(",",".")),Double.parseDouble(longitudViaje.replace(",",".")));
                Marker tmp = map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)).position(viaje).title("Pasajero¡"+preferencias.getString("direccion","")+"¡"+preferencias.getString("comentarios","")));
                markerList.add(tmp);
            }

            //Mueve la camara a la posicion correcta, utilizando zoom y alejando hasta que contengan todos los markers
            if(markerList.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                //calcula el centro
                for (Marker marker : markerList) {
                    builder.include(marker.getPosition());
                }
                //Obtenemos el margen dinamico segun el tamaño del dispositivo
                int width = getResources().getDisplayMetrics().widthPixels;
                int height = getResources().getDisplayMetrics().heightPixels;
                int padding = (int) (height * 0.15); //15% of the height
                //Calculamos los limites en base a los markers del Array y el margen
                LatLngBounds bounds = builder.build();
                //Animamos a los bounds calculados
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding));
            } else {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(movilBase,14.0f));
            }
        }
    }

    //Convierte el JSon recibido a un ArrayList de marcadores
    private ArrayList<MarcadorMapa> convertirJsonEnArray(String json){
        ArrayList<MarcadorMapa> marcadoresTmp = new ArrayList<>();

        if(!json.isEmpty()) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray jsonArray = parser.parse(json).getAsJsonArray();
                JsonObject jsonObject;
                MarcadorMapa tmp;

                for(JsonElement jsonElement: jsonArray){
                    jsonObject = jsonElement.getAsJsonObject();
                    tmp = new MarcadorMapa(jsonObject.get("latitud").getAsDouble(),jsonObject.get("longitud").getAsDouble(),
                            jsonObject.get("nroViaje").getAsString(),jsonObject.get("nroMovil").getAsInt(),jsonObject.get("direccion").getAsString(),
                            jsonObject.get("comentarios").getAsString(),jsonObject.get("cantMovilCercano").getAsInt(),jsonObject.get("cantMovilAprox").getAsInt());
                    marcadoresTmp.add(tmp);
                }

            } catch (JsonSyntaxException ex){

            }
        }
        return marcadoresTmp;
    }

    //Clase interna CustomInfoWindowAdapter, implementa la infoWindow de los marcadores
    public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private LayoutInflater inflater;

        public CustomInfoWindowAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // String.split drops trailing empty strings. An empty comments value therefore leaves
            // only two entries, and empty address and comments only one, which is why the length
            // checks below exist.
            String[] datos = marker.getTitle().split("¡");

            // Getting view from the layout file info_window_layout
            View v = inflater.inflate(R.layout.info_window_layout, null);

            // Titulo del marcador
            TextView tvRuta = v.findViewById(R.id.iw_titulo);
            tvRuta.setText(datos[0]);

            // Datos de la parada o del pasajero
            if(PrincipalActivity.idEstadoActual != PrincipalActivity.EST_CON_VIAJE && viajePostulacion == null) {
                TextView tvEnParada = v.findViewById(R.id.iw_en_parada);
                tvEnParada.setText("En Parada: " + datos[1]);

                if (PrincipalActivity.cfg.getTIPO_DESPACHO().equals("ANILLOS")) {
                    TextView tvCercanos = v.findViewById(R.id.iw_cercanos);
                    tvCercanos.setText("Cercanos: " + datos[2]);
                } else {
                    TextView tvCercanos = v.findViewById(R.id.iw_cercanos);
                    tvCercanos.setVisibility(View.GONE);
                }
            } else {
                // Here the title is the passenger one, "Pasajero¡address¡comments", so address and
                // comments are read by position only when the split produced them.
                TextView tvEnParada = v.findViewById(R.id.iw_en_parada);
                tvEnParada.setText("Dirección: " + (datos.length > 1 ? datos[1] : ""));

                if(datos.length > 2) {
                    TextView tvCercanos = v.findViewById(R.id.iw_cercanos);
                    tvCercanos.setText("Comentarios: " + datos[2]);
                } else {
                    TextView tvCercanos = v.findViewById(R.id.iw_cercanos);
                    tvCercanos.setVisibility(View.GONE);
                }
            }

            return v;
        }
    }

    /**
     * Fetches the mobile's data behind a non-cancelable progress dialog and starts the rest of the
     * loading chain on the UI thread when it finishes.
     */
    public class obtenerDatosMoviles extends AsyncTask<Integer, Void, Movil> {
        ProgressDialog pd = new ProgressDialog(MapaActivity.this);
        @Override
        protected void onPreExecute() {
            pd.setMessage(MapaActivity.this.getResources().getString(R.string._dlg_ObteniendoDatosMovil));
            pd.show();
            pd.setCancelable(false);
            super.onPreExecute();
        }

        @Override
        protected Movil doInBackground(Integer... idsMovil) {
            // Runs off the UI thread; the id is sent to the web service as text.
            return new WebService(MapaActivity.this).obtenerDatosDeMovilInternet(""+idsMovil[0]);
        }

        @Override
        protected void onPostExecute(Movil datosMov) {
            if(actMap && (pd.isShowing() || pd != null)) pd.dismiss();

            // A latitude of 0.0 is taken as a failed fetch and opens ErrorDialogFragment (unless
            // the user already left) instead of drawing.
            if(datosMov.getLatitud() != 0.0f) {
                movilObtenido = datosMov;

                //Obtenemos los marcadores del mapa
                if(PrincipalActivity.idEstadoActual != PrincipalActivity.EST_CON_VIAJE && viajePostulacion == null) {
                    ObtenerMarcadoresMapa obtenerMarcadores = new ObtenerMarcadoresMapa(idMovil, MapaActivity.this, new ObtenerMarcadoresMapa.ObtenerMarcadoresMapaListener() {
                        @Override
                        public void onFinish(String result) {
                            //Se termino de ejecutar la tarea
                            if (result != null && !result.isEmpty()) {
                                marcadores = convertirJsonEnArray(result); //Conversor, agrega los datos que recibe como string al array marcadores
                            }

                            ConformarMapa(movilObtenido);
                        }
                    });
                    obtenerMarcadores.execute();
                } else {
                    ConformarMapa(movilObtenido);
                }
            } else {
                if(actMap) {
                    DialogFragment newFragment = new ErrorDialogFragment();
                    newFragment.show(getFragmentManager(), "");
                }
            }
            super.onPostExecute(datosMov);
        }
    }

    /**
     * Confirming the error closes the map screen. Dismissing it with back leaves the screen open,
     * since the dialog is cancelable and only the button calls finish.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Utilizamos AlertDialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setCancelable(true)
                    .setTitle("Atención!") //Obs: Define el titulo del mensaje
                    .setMessage(getResources().getString(R.string._dlg_ErrorObteniendoDatosMovil))
                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((MapaActivity)getActivity()).finish();
                        }
                    });
            return builder.create();
        }
    }

    //Broadcast receiver para el location service
    private class LocationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra("com.ixtedex.geodac.conductores.locationupdateservice.location");

            if(PrincipalActivity.idEstadoActual == PrincipalActivity.EST_CON_VIAJE && movilObtenido != null) {
                if (location != null) {
                    // The double coordinates are narrowed to float through their text form,
                    // because the Movil setters take floats.
                    movilObtenido.setLatitud(Float.parseFloat(Double.toString(location.getLatitude())));
                    movilObtenido.setLongitud(Float.parseFloat(Double.toString(location.getLongitude())));
                    ConformarMapa(movilObtenido);
                }
            }
        }
    }
}
