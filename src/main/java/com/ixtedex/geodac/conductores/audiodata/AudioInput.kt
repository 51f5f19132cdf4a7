/*
 * Owns the microphone recording thread and the state it shares with AudioDecoder. start creates an
 * AudioRecordThread, which opens a 22000 Hz mono 16-bit AudioRecord and registers a listener that
 * sets bufferfull every minRecBufSize frames. The thread then runs the decoder loop until
 * recording becomes false. stop clears recording, waits for the thread to end and only then stops
 * and releases the AudioRecord. The companion object holds recording, bufferfull and record so the
 * decoder can reach them without a reference to this instance.
 */
package com.ixtedex.geodac.conductores.audiodata

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Message
import android.util.Log
import com.ixtedex.geodac.conductores.tasks.GrabarEvento
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AudioInput(context : Context) {

    internal var audioRecThread : AudioRecordThread? = null
    internal var decoderRx = AudioDecoder()
    internal var audioRecBuf = ShortArray(minRecBufSize)
    var ctx : Context = context

    fun start(){
        recording = false
        if (audioRecThread == null) {
            recording = true
            audioRecThread = AudioRecordThread()
            audioRecThread?.start()
            System.out.println("cant muestras: $minRecBufSize")
            ControlValidezAudioData.set(ctx)
            ControlValidezAudioData.run()

        }
    }

    fun stop(){
        recording = false
        try {
            // sleept calls the static Thread.sleep, so it pauses the caller for 20 ms and gives
            // the decode loop time to see that recording was cleared.
            audioRecThread?.sleept(20)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        audioRecThread?.interrupt()
        try {
            audioRecThread?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        audioRecThread = null
        // The record is stopped and released only after join, so the decode loop can no longer be
        // reading from it.
        record?.stop()
        record?.release()
        record = null
        ControlValidezAudioData.stop()
    }

    inner class AudioRecordThread : Thread() {
        fun sleept(millis:Long)
        {
            sleep(millis)
        }
        override fun run() {
            try
            {
                // The buffer size is given in bytes: 4*8000 = 32000 bytes holds 16000 16-bit mono
                // samples, which is two read buffers.
                record = AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, audioRecordRxChannel, audioRecordRxFormat, audioRecordRxBufSize)
                if (record != null) {
                    // At 22000 Hz, a period of 8000 frames fires onPeriodicNotification about
                    // every 0.36 s.
                    record!!.positionNotificationPeriod = minRecBufSize
                }
                record?.setRecordPositionUpdateListener(audioRecordListener)
                record?.startRecording()
                // This first read fills audioRecBuf. decodeAudioBuff then blocks this thread until
                // recording is false.
                cantMuestras = record?.read(audioRecBuf, 0, minRecBufSize)?:0
                decoderRx.decodeAudioBuff()
            }
            catch (e: Exception){
                // A failure while opening or decoding is recorded as an event. The event carries a
                // timestamp and the driver and vehicle ids from preferences, or "-1" when they are
                // absent.
                val formato = SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.getDefault())
                val fechaHora = formato.format(Calendar.getInstance().time)
                val prefs = ctx.getSharedPreferences("Preferencias", Context.MODE_PRIVATE)
                GrabarEvento(prefs.getString("pIdChofer", "-1"), prefs.getString("pIdMovil", "-1"), 1003, fechaHora, ctx,null).execute()
            }

        }


    }

    private val audioRecordListener: AudioRecord.OnRecordPositionUpdateListener = object : AudioRecord.OnRecordPositionUpdateListener {
        override fun onMarkerReached(recorder: AudioRecord) {
            Log.d("audio", "AudioMarkerReached!!")
        }

        override fun onPeriodicNotification(recorder: AudioRecord) {
            // The listener only sets the flag; the decode loop polls it and performs the read
            // itself.
            bufferfull = true
        }
    }

    fun msgAudioData(data : ShortArray){
        val msg = Message()
        val bundle = Bundle()
        bundle.putShortArray("audio_data", data)
        msg.data = bundle
        PrincipalActivity.audioDataHandler.sendMessage(msg)
    }

    companion object{
        private val sampleRate = 22000
        private val audioRecordRxChannel = AudioFormat.CHANNEL_IN_MONO
        private val audioRecordRxFormat = AudioFormat.ENCODING_PCM_16BIT
        var minRecBufSize = 8000
        var audioRecordRxBufSize = 4*minRecBufSize
        /**
         * These flags are volatile because they are written on one thread and polled by the
         * recording thread.
         */
        @Volatile var recording = false
        var record : AudioRecord? = null
        var cantMuestras = 0
        @Volatile var bufferfull = false
        fun printPCM(tmpBuf: ShortArray, ret: Int) {
            System.out.println("PCM: ")
            for (i in 0 until ret) {
                System.out.print(" " + tmpBuf[i] + " ")
            }
            System.out.println("end")
        }
    }

}
