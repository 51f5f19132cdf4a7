/*
 * Opens InfViajesActivity through the menu entries for the report, the settlement and the
 * settlement history. It checks the lists, totals and dialogs, adding and deleting expenses,
 * settling trips, and the PDF the screen writes and shares. abrir signs in, selects the menu entry
 * and builds the activity from the intent it started. fila lays the list out at a fixed tall size
 * so any row has a view holder, and filas counts rows, giving 0 before an adapter is set. The
 * central's data for yesterday's range hold three trips and one fuel expense.
 */
package com.ixtedex.geodac.conductores.userinterface;

import static com.ixtedex.geodac.conductores.Anfitrion.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.ixtedex.geodac.conductores.R;
import com.ixtedex.geodac.conductores.dialog.DialogoAgregarGasto;
import com.ixtedex.geodac.conductores.userinterface.adapter.InfViajesAdapter;

import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import stubs.dispatch.DispatchCentral;

/** Report, settlement, history and PDF, as the main screen's menu opens them. */
@RunWith(RobolectricTestRunner.class)
public class InformesTest {

    @Before
    public void setUp() throws Exception {
        abrirCentral();
        // As on a device, the public Downloads folder lies in the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void tearDown() {
        cerrarCentral();
    }

    /** InfViajesActivity as the main screen's menu entry starts it. */
    private static InfViajesActivity abrir(int entrada) {
        PrincipalActivity ppal = entrar("12", "25", "1234").get();
        ppal.onOptionsItemSelected(new RoboMenuItem(entrada));
        // getNextStartedActivity pops started intents in order, so intents from sign-in are
        // discarded until the InfViajesActivity one comes up.
        Intent intent;
        do intent = shadowOf(ppal).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(InfViajesActivity.class.getName()));
        return Robolectric.buildActivity(InfViajesActivity.class, intent).setup().get();
    }

    private static String texto(InfViajesActivity inf, int id) {
        return ((TextView) inf.findViewById(id)).getText().toString();
    }

    /** The list's rows, all laid out. */
    private static RecyclerView.ViewHolder fila(InfViajesActivity inf, int posicion) {
        RecyclerView rv = inf.findViewById(R.id.rv_lista);
        // An exact 480 × 20000 size fits every row, so after layout each position has a bound
        // holder; without the layout pass the lookup returns null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv.findViewHolderForAdapterPosition(posicion);
    }

    private static int filas(InfViajesActivity inf) {
        RecyclerView.Adapter<?> a = ((RecyclerView) inf.findViewById(R.id.rv_lista)).getAdapter();
        // The adapter is set only when a search first loads, hence 0 rows before that.
        return a == null ? 0 : a.getItemCount();
    }

    /** Picks a date some days from today in the given date field's picker. */
    private static void elegirFecha(InfViajesActivity inf, int campo, int dias) {
        // Tapping the field opens a DatePickerDialog; the test waits for it, sets today plus dias,
        // and waits for it to close after the positive button.
        inf.findViewById(campo).performClick();
        esperar(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dias);
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> !d.isShowing());
    }

    /** The report from yesterday 00:00 to now: the stand-in's three trips and one fuel expense. */
    private static InfViajesActivity informeDeAyer() {
        InfViajesActivity inf = abrir(R.id.InfViajes);
        // Only the from-date is changed, to yesterday; the search must then show 4 rows, the three
        // trips and the expense.
        elegirFecha(inf, R.id.et_fdesde, -1);
        inf.findViewById(R.id.infv_btn_buscar).performClick();
        esperar(() -> filas(inf) == 4);
        return inf;
    }

    @Test
    public void elInformeMuestraLosViajesDelRangoConSusTotales() {
        InfViajesActivity inf = informeDeAyer();
        assertEquals("_nroMovil", "1012", DispatchCentral.llamadas("Obtener_viajes_informe").get(0).get("_nroMovil"));
        assertEquals("3", texto(inf, R.id.tv_CantidadTotalViajes));
        // The total is the sum of the three payment kinds: 2350.00 + 4100.00 + 1980.50 = 8430.50.
        assertEquals("$ 8430.50", texto(inf, R.id.tv_ImporteTotalViajes));
        assertEquals("$ 2350.00", texto(inf, R.id.tv_ImporteEfectivo));
        assertEquals("$ 4100.00", texto(inf, R.id.tv_ImporteCtaCte));
        assertEquals("$ 1980.50", texto(inf, R.id.tv_ImportePagoElectronico));
        assertEquals("1", texto(inf, R.id.tv_CantCombustible));
        assertEquals("$ 3000.00", texto(inf, R.id.tv_ImporteGastos));
        // Fuel as a share of trip income: 3000 / 8430.50 = 0.35585, shown as 35.59 with a dot or
        // comma depending on the locale.
        assertTrue(texto(inf, R.id.tv_PorComb).matches("35[.,]59 %"));
        assertEquals(View.VISIBLE, inf.findViewById(R.id.infv_btn_generarPDF).getVisibility());
        assertEquals(View.VISIBLE, inf.findViewById(R.id.infv_btn_compartirPDF).getVisibility());

        // Cards by type (cash, account, electronic, fuel), expanding on tap.
        StringBuilder tipos = new StringBuilder();
        for (int i = 0; i < 4; i++)
            tipos.append(((InfViajesAdapter.ViewHolder) fila(inf, i)).getTv_tipoViaje().getText());
        assertEquals("ECCPEC", tipos.toString());
        InfViajesAdapter.ViewHolder primera = (InfViajesAdapter.ViewHolder) fila(inf, 0);
        // A tap expands the card; rebinding the same holder to position 1 shows it collapsed, so
        // the expanded state stays with the trip and not with the holder.
        primera.getLayoutBorde().performClick();
        assertEquals(View.VISIBLE, primera.getLayoutMasInfo().getVisibility());
        assertEquals("Av. Santa Fe 3100", primera.getTv_direccionGrande().getText().toString());
        // Scrolled off, the holder shows another trip collapsed.
        ((RecyclerView) inf.findViewById(R.id.rv_lista)).getAdapter().onBindViewHolder(primera, 1);
        assertEquals(View.GONE, primera.getLayoutMasInfo().getVisibility());

        // The expense card opened twice shows its hour once.
        InfViajesAdapter.ViewHolder gasto = (InfViajesAdapter.ViewHolder) fila(inf, 3);
        // Open, close and open again: the date text must match what the first opening showed, so
        // the hour is not appended a second time.
        gasto.getLayoutBorde().performClick();
        String fecha = gasto.getFecha().getText().toString();
        gasto.getLayoutBorde().performClick();
        gasto.getLayoutBorde().performClick();
        assertEquals(fecha, gasto.getFecha().getText().toString());
    }

    @Test
    public void desdeNoAnteriorAHastaMuestraElErrorDeFechasYSinListaNoHayPdf() {
        InfViajesActivity inf = abrir(R.id.InfViajes);
        // A from-date of tomorrow is after the to-date, so the search shows the dates error and
        // never calls the central; with no list loaded, generating the PDF only shows a toast.
        elegirFecha(inf, R.id.et_fdesde, 1);
        inf.findViewById(R.id.infv_btn_buscar).performClick();
        assertEquals(inf.getString(R.string._errorFechas), mensajeDelDialogo());
        assertTrue(DispatchCentral.llamadas("Obtener_viajes_informe").isEmpty());
        inf.findViewById(R.id.infv_btn_generarPDF).performClick();
        assertEquals("No hay viajes cargados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unaBusquedaSinViajesNoImprimeElTicket() {
        InfViajesActivity inf = abrir(R.id.InfViajes);
        // From today at 00:00 to now: the stand-in has no trip in that range.
        inf.findViewById(R.id.infv_btn_buscar).performClick();
        // The print button appears once the search has finished, even with 0 rows; tapping it then
        // only shows a toast.
        esperar(() -> inf.findViewById(R.id.infv_btn_imprimir).getVisibility() == View.VISIBLE);
        assertEquals(0, filas(inf));
        inf.findViewById(R.id.infv_btn_imprimir).performClick();
        assertEquals("No hay viajes cargados", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void laLiquidacionAgregaYBorraGastosYLiquidaLosViajes() {
        InfViajesActivity inf = abrir(R.id.LiqViajes);
        esperar(() -> filas(inf) == 4);
        assertEquals("$ 3000.00", texto(inf, R.id.tv_ImporteGastos));

        // Agregar gasto: OTROS with its description, on a device set to a comma-decimal locale.
        Locale.setDefault(new Locale("es", "AR"));
        inf.findViewById(R.id.infv_btn_agregar_gasto).performClick();
        esperar(() -> dialogo() != null);
        DialogoAgregarGasto dag = inf.getDialogoAgregarGasto();
        // Position 1 of the options selects OTROS, which is counted apart from fuel.
        dag.getSp_opciones().setSelection(1);
        dag.getEt_texto().setText("LAVADO");
        dag.getEt_importe().setText("500.5");
        dag.getBtn_aceptar().performClick();
        esperar(() -> filas(inf) == 5);
        assertEquals("1", texto(inf, R.id.tv_CantidadOtrosGastos));
        assertEquals("$ 500.5", texto(inf, R.id.tv_ImporteOtrosGastos));
        assertEquals("2", texto(inf, R.id.tv_CantidadGastos));
        // Totals after the add: 3000 + 500.5 = 3500.5 over 2 expenses, written without the
        // two-decimal padding the search showed.
        assertEquals("$ 3500.5", texto(inf, R.id.tv_ImporteGastos));
        JsonObject nuevo = gasto("LAVADO", 0);
        assertNotNull(nuevo);
        assertEquals(500.5, nuevo.get("importe").getAsDouble(), 0.001);
        assertEquals("500.50", DispatchCentral.llamadas("Agregar_Gasto_Liquidacion").get(0).get("_importe"));

        // Its delete: declined, nothing goes; confirmed, it goes at the central and here.
        ((InfViajesAdapter.ViewHolder) fila(inf, 4)).getInfv_eliminar().performClick();
        assertEquals("¿Desea eliminar el gasto?", mensajeDelDialogo());
        pulsar(android.R.id.button2);
        assertNotNull(gasto("LAVADO", 0));
        ((InfViajesAdapter.ViewHolder) fila(inf, 4)).getInfv_eliminar().performClick();
        assertEquals("¿Desea eliminar el gasto?", mensajeDelDialogo());
        pulsar(android.R.id.button1);
        esperar(() -> filas(inf) == 4);
        assertEquals(null, gasto("LAVADO", 0));
        assertEquals("0", texto(inf, R.id.tv_CantidadOtrosGastos));
        assertEquals("$ 0.0", texto(inf, R.id.tv_ImporteOtrosGastos));
        assertEquals("1", texto(inf, R.id.tv_CantidadGastos));
        assertEquals("$ 3000.0", texto(inf, R.id.tv_ImporteGastos));

        // Liquidar, confirmed: the trips go into settlement 2, which the history lists and reopens.
        inf.findViewById(R.id.infv_btn_liquidar).performClick();
        assertEquals("¿Desea liquidar estos viajes?", mensajeDelDialogo());
        pulsar(android.R.id.button1);
        // Settling confirms first, then shows a success dialog; settlement 2 follows the single
        // existing settlement and takes all three trips and the fuel expense.
        esperar(() -> dialogo() != null && mensajeDelDialogo().startsWith("Viajes liquidados con éxito!"));
        assertTrue(mensajeDelDialogo().contains("Nro Liquidacion: 2\nViajes liquidados: 3"));
        assertEquals(2, inf.getIdLiquidacion());
        assertEquals(2, gasto("COMBUSTIBLE", 2).get("liquidacion").getAsInt());

        // The history opened from the settlement screen lists one more entry than the history
        // test's 2, and position 2 reloads settlement 2 with the same 8430.50 total.
        inf.onOptionsItemSelected(new RoboMenuItem(R.id.HisLiq));
        InfViajesActivity his = Robolectric.buildActivity(InfViajesActivity.class,
                shadowOf(inf).getNextStartedActivity()).setup().get();
        Spinner sp = his.findViewById(R.id.sp_idliquidacion);
        esperar(() -> sp.getAdapter() != null && sp.getAdapter().getCount() == 3);
        sp.setSelection(2);
        esperar(() -> filas(his) == 4);
        assertEquals("$ 8430.50", texto(his, R.id.tv_ImporteTotalViajes));
    }

    @Test
    public void laLiquidacionAbiertaDesdeElMenuDelInformePermiteBorrarGastos() {
        entrar("12", "25", "1234");
        // The settlement is reached through the report's own menu, not the main screen's, to check
        // the flow when the screen that started it is gone.
        ActivityController<InfViajesActivity> informe = Robolectric.buildActivity(InfViajesActivity.class).setup();
        informe.get().onOptionsItemSelected(new RoboMenuItem(R.id.LiqViajes));
        InfViajesActivity liq = Robolectric.buildActivity(InfViajesActivity.class,
                shadowOf(informe.get()).getNextStartedActivity()).setup().get();
        // Android destroys the screen left once the new one is up.
        informe.pause().stop().destroy();
        esperar(() -> filas(liq) == 4);
        // A fuel expense added now comes with its delete.
        liq.findViewById(R.id.infv_btn_agregar_gasto).performClick();
        esperar(() -> dialogo() != null);
        liq.getDialogoAgregarGasto().getEt_importe().setText("500");
        liq.getDialogoAgregarGasto().getBtn_aceptar().performClick();
        esperar(() -> filas(liq) == 5);
        // An expense added after the report screen was destroyed still gets a visible delete
        // control.
        assertEquals(View.VISIBLE, ((InfViajesAdapter.ViewHolder) fila(liq, 4)).getInfv_eliminar().getVisibility());
    }

    private static JsonObject gasto(String descripcion, int liquidacion) {
        // Returns the first expense with that description in that settlement, where 0 means not
        // yet settled, or null.
        for (JsonElement e : DispatchCentral.datos.getAsJsonArray("gastos")) {
            JsonObject g = e.getAsJsonObject();
            if (g.get("descripcion").getAsString().equals(descripcion) && g.get("liquidacion").getAsInt() == liquidacion) return g;
        }
        return null;
    }

    @Test
    public void unaLiquidacionFallidaNoCambiaNadaYSinViajesParaLiquidarLoDice() {
        InfViajesActivity inf = abrir(R.id.LiqViajes);
        esperar(() -> filas(inf) == 4);
        // Meanwhile the trips were settled elsewhere: the central refuses, nothing is settled.
        for (String lista : new String[] {"viajesRealizados", "gastos"})
            for (JsonElement e : DispatchCentral.datos.getAsJsonArray(lista))
                e.getAsJsonObject().addProperty("liquidacion", 1);
        inf.findViewById(R.id.infv_btn_liquidar).performClick();
        pulsar(android.R.id.button1);
        esperar(() -> "No se ha liquidado ningun viaje.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, inf.getIdLiquidacion());

        // Reopening the settlement now finds nothing to settle, shows that in a dialog and leaves
        // the list empty.
        InfViajesActivity vacia = abrir(R.id.LiqViajes);
        assertEquals("No se encontraron viajes para liquidar.", mensajeDelDialogo());
        assertEquals(0, filas(vacia));
    }

    @Test
    public void elHistorialListaLasLiquidacionesYCargaLaElegida() {
        InfViajesActivity his = abrir(R.id.HisLiq);
        Spinner sp = his.findViewById(R.id.sp_idliquidacion);
        // The spinner holds 2 entries; the one at position 1 is settlement 1, and selecting it
        // requests _idLiquidacion 1.
        esperar(() -> sp.getAdapter() != null && sp.getAdapter().getCount() == 2);
        assertTrue(sp.getAdapter().getItem(1).toString().startsWith("Nro Liquidacion: 1 - Fecha: "));
        sp.setSelection(1);
        esperar(() -> filas(his) == 3);
        assertEquals("1", DispatchCentral.llamadas("Obtener_viajes_informe").get(0).get("_idLiquidacion"));
        assertEquals("2", texto(his, R.id.tv_CantidadTotalViajes));
        // Settlement 1 holds two trips totalling 7800.00 and 800.00 in other expenses.
        assertEquals("$ 7800.00", texto(his, R.id.tv_ImporteTotalViajes));
        assertEquals("$ 800.00", texto(his, R.id.tv_ImporteOtrosGastos));
    }

    @Test
    public void elPdfLlevaViajesYTotalesYSeVeYSeComparteConPermisoDeLectura() throws Exception {
        InfViajesActivity inf = informeDeAyer();
        inf.findViewById(R.id.infv_btn_generarPDF).performClick();
        // Generating the PDF writes a file named with 12 digits and opens it with a view intent
        // that grants read access to the same file.
        Intent ver = shadowOf(inf).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ver.getAction());
        assertTrue((ver.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(inf.getFile().exists());
        assertTrue(inf.getFile().getName().matches("Informe de Viajes \\d{12}\\.pdf"));
        assertEquals(Uri.fromFile(inf.getFile()).getLastPathSegment(), ver.getData().getLastPathSegment());
        PdfReader pdf = new PdfReader(inf.getFile().getPath());
        // Only page 1 is read, so the header, a trip row and both totals must all fit on the first
        // page.
        String texto = PdfTextExtractor.getTextFromPage(pdf, 1);
        for (String s : new String[] {"Movimientos Móvil: 1012 Chofer: 2025", "88001", "Av. Cabildo 2000",
                "11.35 Km", "$ 1980.50", "COMBUSTIBLE", "Total Viajes:", "$ 8430.50", "Total Gastos:"})
            assertTrue(s + " in:\n" + texto, texto.contains(s));

        inf.findViewById(R.id.infv_btn_compartirPDF).performClick();
        // Sharing goes through a chooser; the send intent is its EXTRA_INTENT, typed
        // application/pdf, with read permission and the file as EXTRA_STREAM.
        Intent selector = shadowOf(inf).getNextStartedActivity();
        Intent compartir = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        assertEquals("application/pdf", compartir.getType());
        assertTrue((compartir.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertNotNull((Uri) compartir.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
