/*
 * Stand-in for the taxi's control module, a device on the phone's audio jack. It builds the frame
 * the module sends (serial, previous state time and state, new state time and state, emergency
 * bit, odometer pulses, speed count, power cycles), closes it with its CRC-16 and turns it into the 16-bit PCM audio of
 * the line code, which it hands to Robolectric's AudioRecord. It also does the host's part that
 * Robolectric leaves out: the periodic notification of each filled buffer, and the sticky
 * ACTION_HEADSET_PLUG broadcast of plugging and unplugging.
 */
package stubs.modulo;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ModuloControl {

    /** Samples per notification period of the phone's recorder, and samples per clock period. */
    public static final int PERIODO = 8000;
    public static final int CLOCK = 20;
    private static final short NIVEL = 8000;

    public final byte[] serie;
    public int[] horaAnterior = {10, 0, 0};
    public int estadoAnterior = 1;
    public int[] horaNueva = {10, 0, 0};
    public int estado = 1;
    public boolean emergencia;
    public long pulsos;
    public int cuentaVelocidad;
    public int encendidos = 1;

    private final ConcurrentLinkedQueue<short[]> linea = new ConcurrentLinkedQueue<>();
    private volatile AudioRecord lector;

    /**
     * Robolectric is a test dependency and the stand-ins compile with the app, so its
     * ShadowAudioRecord is reached by name: every read of a recorder is served from this line.
     */
    public ModuloControl(String serieHex) throws Exception {
        serie = new byte[serieHex.length() / 2];
        for (int i = 0; i < serie.length; i++) serie[i] = (byte) Integer.parseInt(serieHex.substring(2 * i, 2 * i + 2), 16);
        ClassLoader cl = AudioRecord.class.getClassLoader();
        Class<?> sombra = Class.forName("org.robolectric.shadows.ShadowAudioRecord", true, cl);
        Class<?> fuente = Class.forName("org.robolectric.shadows.ShadowAudioRecord$AudioRecordSource", true, cl);
        Class<?> proveedor = Class.forName("org.robolectric.shadows.ShadowAudioRecord$AudioRecordSourceProvider", true, cl);
        Object prov = Proxy.newProxyInstance(cl, new Class<?>[]{proveedor}, (p, m, a) ->
                m.getName().equals("get") ? Proxy.newProxyInstance(cl, new Class<?>[]{fuente}, (q, n, b) ->
                        n.getName().equals("readInShortArray") ? leer((AudioRecord) a[0], (short[]) b[0], (int) b[1], (int) b[2]) : 0)
                        : m.getName().equals("hashCode") ? System.identityHashCode(p) : m.getName().equals("equals") ? p == a[0] : "ModuloControl");
        sombra.getMethod("setSourceProvider", proveedor).invoke(null, prov);
    }

    /** Plugs the module in (state 1) or out (state 0), as the system announces it. */
    @SuppressWarnings("deprecation")
    public void enchufar(Context ctx, boolean enchufado) {
        ctx.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", enchufado ? 1 : 0));
    }

    /** The 21 bytes of a frame, from the fields above. */
    public byte[] trama() {
        byte[] t = new byte[21];
        System.arraycopy(serie, 0, t, 0, 6);
        for (int i = 0; i < 3; i++) {
            t[6 + i] = (byte) horaAnterior[i];
            t[10 + i] = (byte) horaNueva[i];
        }
        t[9] = (byte) estadoAnterior;
        t[13] = (byte) estado;
        t[14] = (byte) (emergencia ? 1 : 0);
        for (int i = 0; i < 4; i++) t[15 + i] = (byte) (pulsos >> (24 - 8 * i));
        t[19] = (byte) cuentaVelocidad;
        t[20] = (byte) encendidos;
        return t;
    }

    /** The frame followed by its CRC-16 (polynomial 0x1021, start 0xFFFF), high byte first. */
    public static byte[] conCrc(byte[] datos) {
        int crc = 0xFFFF;
        for (byte b : datos) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        byte[] r = java.util.Arrays.copyOf(datos, datos.length + 2);
        r[datos.length] = (byte) (crc >> 8);
        r[datos.length + 1] = (byte) crc;
        return r;
    }

    /**
     * One period of line audio: 16 ones to set the clock, then each byte as a 0 start bit, eight
     * data bits least significant first and a 1 stop bit. A 1 is one clock period between level
     * changes, a 0 two half periods. The line rests low before and after.
     */
    public static short[] audio(byte[] bytes) {
        StringBuilder bits = new StringBuilder("1111111111111111");
        for (byte b : bytes) {
            bits.append('0');
            for (int i = 0; i < 8; i++) bits.append((b >> i) & 1);
            bits.append('1');
        }
        if (bits.chars().filter(c -> c == '1').count() % 2 == 1) bits.append('1');
        short[] s = new short[PERIODO];
        java.util.Arrays.fill(s, (short) -NIVEL);
        // The recorder counts the first change from the start of its buffer, one sample early.
        int pos = -1;
        boolean alto = false;
        for (char c : bits.toString().toCharArray()) {
            for (int medio = 0; medio < (c == '1' ? 1 : 2); medio++) {
                int largo = c == '1' ? CLOCK : CLOCK / 2;
                for (int i = Math.max(0, -pos); i < largo; i++) s[pos + i] = alto ? NIVEL : -NIVEL;
                pos += largo;
                alto = !alto;
            }
        }
        return s;
    }

    /** Sends the current frame. */
    public void enviar() {
        enviar(conCrc(trama()));
    }

    /**
     * Puts one period of audio on the line and notifies the recording recorder that its buffer is
     * full, then a period of silence, so when this returns the frame has been read and decoded.
     */
    public void enviar(byte[] bytes) {
        entregar(audio(bytes));
        entregar(new short[PERIODO]);
    }

    private void entregar(short[] periodo) {
        int[] limite = {20000};
        AudioRecord r;
        while ((r = lector) == null || r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) esperar(limite);
        linea.add(periodo);
        try {
            Field f = AudioRecord.class.getDeclaredField("mPositionListener");
            f.setAccessible(true);
            ((AudioRecord.OnRecordPositionUpdateListener) f.get(r)).onPeriodicNotification(r);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        while (!linea.isEmpty()) esperar(limite);
    }

    /** Waits a millisecond, about 20 s in all (the host's clocks stand still under the test). */
    private static void esperar(int[] limite) {
        if (--limite[0] < 0) throw new IllegalStateException("no recorder is reading the module");
        try {
            Thread.sleep(1);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A recorder's read: the oldest period on the line, or silence. */
    private int leer(AudioRecord r, short[] destino, int desde, int cantidad) {
        short[] p = linea.poll();
        for (int i = 0; i < cantidad; i++) destino[desde + i] = p == null || i >= p.length ? 0 : p[i];
        lector = r;
        return cantidad;
    }
}
