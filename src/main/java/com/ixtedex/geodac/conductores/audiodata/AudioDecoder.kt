/*
 * Decodes a two-level audio signal from the shared AudioRecord into bytes, checks a trailing CRC
 * and hands valid payloads to whichever screen is active. decodeAudioBuff runs on the recording
 * thread and waits on the bufferfull flag that AudioInput's position listener sets. It then reads
 * one buffer and turns level changes into edge intervals: one long interval is a 1 bit and two
 * short ones are a 0 bit. A state machine measures the clock, waits for a start bit, collects
 * eight data bits least significant first and checks a stop bit. The bytes found in each buffer go
 * to filterAudioData, which strips and verifies the CRC before pubAudioData sends the payload on.
 */
package com.ixtedex.geodac.conductores.audiodata

import android.os.Bundle
import android.os.Message
import com.ixtedex.geodac.conductores.userinterface.LoginActivity
import com.ixtedex.geodac.conductores.userinterface.PrincipalActivity
import com.ixtedex.geodac.conductores.utils.CalcularCRC
import kotlin.experimental.or
import kotlin.math.ceil

class AudioDecoder {
    val CLOCK_MEASURE: Byte = 1
    val DATABIT: Byte = 2
    val STOPBIT: Byte = 3
    var IDLE: Byte = 0
        private set
    private var idx: Int = 0
    /**
     * Counts consecutive samples that fell between lowValue and highValue; it is reset to 0
     * whenever a sample crosses either threshold.
     */
    var errorSampleBitCounter: Byte = 0
    var longCounter: Int = 0
    var shortCounter: Int = 0
    private val CLK_SAMPLES = 10 //accuracy
    private val UMBRAL_RUIDO: Short = 200
    private val RANGO_LECTURA: Int = 40 //Porcentaje de error lectura de bits
    /**
     * Samples above highValue read as high and samples below lowValue read as low. Anything in
     * between keeps the previous level, so noise within ±200 creates no edge.
     */
    var highValue: Short = UMBRAL_RUIDO
    var lowValue: Short = (UMBRAL_RUIDO * -1).toShort()
    /**
     * Mean edge interval in samples. While it is 0, bit classification is skipped until
     * CLOCK_MEASURE produces a value.
     */
    var clkPeriod: Int = 0

    fun decodeAudioBuff(){
        val decodedBytes = mutableListOf<Byte>()

        var state = CLOCK_MEASURE       //PRERX state machine
        var audiobit = false       //PRERX current bit
        var last_audiobit = false       //PRERX last bit
        var counter = 0         //PRERX sample counter at the last bit change
        val tmpBuf = ShortArray(AudioInput.minRecBufSize)


        var clk_samples = CLK_SAMPLES
        var clk_cumulative = 0
        var rcv_counter = 0
        var half_counter = 0    //consecutive short intervals
        var rcv_bit = 1         //value of the last decoded bit
        var data_counter = 0    //bits received of the current byte
        var data_rcv: Byte = 0

        System.out.println("audioprocess_start")

        while(AudioInput.recording){
            if(AudioInput.bufferfull){
                AudioInput.bufferfull = false
                // The Elvis operator yields -2 when no AudioRecord exists. Any other negative
                // result from read leaves the sample loop empty, and filterAudioData ignores the
                // empty list.
                val ret = AudioInput.record?.read(tmpBuf,0, AudioInput.minRecBufSize) ?: -2
                if(ret!=-2){
                    // Each buffer is decoded on its own: sample positions restart at 0 and only
                    // bytes completed in this buffer are checked. The state, clock and partial
                    // byte carry over to the next buffer.
                    idx = 0
                    decodedBytes.clear()
                    rcv_counter = 0
                    counter = 0
                    while(idx<ret){
                        val audiobit_sample : Short = tmpBuf[idx]
                        rcv_counter++
                        if(audiobit_sample>highValue)  {
                            audiobit = true
                            errorSampleBitCounter=0
                        }else{
                            if(audiobit_sample<lowValue){
                                audiobit = false
                                errorSampleBitCounter=0
                            }else{
                                errorSampleBitCounter++
                            }
                        }
                        if (audiobit != last_audiobit) {
                            rcv_counter=rcv_counter.toShort().toInt()
                            // diff is the number of samples since the previous edge, that is, the
                            // width of the interval that just ended.
                            val diff = rcv_counter - counter
                            if(clkPeriod!=0){
                                // Example: clkPeriod 20 gives shortCounter 12 and longCounter 28,
                                // so intervals of up to 14 samples count as half bits and
                                // intervals of 15 to 28 count as full bits.
                                if(diff>=0 && diff <= longCounter /2){
                                    half_counter++
                                    if (half_counter == 1) {
                                        // first half of a short bit: wait for the second edge
                                        counter = rcv_counter
                                        last_audiobit = audiobit
                                        // continue skips the state machine and the updates at the
                                        // end of the loop, so counter, last_audiobit and idx must
                                        // be advanced here.
                                        idx++
                                        continue
                                    } else if (half_counter == 2) {
                                        rcv_bit = 0
                                        half_counter = 0
                                    } else if (3 <= half_counter && half_counter <= 32767) {
                                        half_counter = 0
                                    }
                                }else {  // add this case to describe total message error.
                                    if (shortCounter <= diff && diff <= longCounter) {
                                        // A full interval is a 1 bit only when no half bit is
                                        // pending. A full interval after a single half is treated
                                        // as a framing error, which resets all decoding and
                                        // measures the clock again.
                                        if (half_counter == 0) {
                                            rcv_bit = 1
                                        } else {
                                            clkPeriod = 0
                                            half_counter = 0
                                            data_counter = 0
                                            data_rcv = 0
                                            clk_samples = CLK_SAMPLES
                                            state = CLOCK_MEASURE
                                        }
                                    }
                                }
                            }
                            if(state==CLOCK_MEASURE){
                                // The first 10 intervals are summed, and on the 11th edge their
                                // mean becomes clkPeriod. For example, a sum of 200 gives
                                // clkPeriod 20.
                                if(clk_samples-- > 0){
                                    clk_cumulative+=diff
                                }else{
                                    clkPeriod=clk_cumulative/CLK_SAMPLES
                                    // The tolerance is 40% rounded up: ceil(40*20/100.0) = 8,
                                    // which gives bounds of 12 and 28.
                                    shortCounter=clkPeriod-ceil(RANGO_LECTURA*clkPeriod/100.0).toInt()
                                    longCounter=clkPeriod+ceil(RANGO_LECTURA*clkPeriod/100.0).toInt()
                                    state=IDLE
                                    half_counter=0
                                    clk_cumulative=0
                                }
                            }else if(state==IDLE){
                                // A gap longer than a full bit means the signal was lost, so the
                                // clock is measured again. A 0 bit while idle is the start bit.
                                if(diff>longCounter){
                                    clkPeriod=0
                                    clk_samples = CLK_SAMPLES
                                    state=CLOCK_MEASURE
                                }else if(rcv_bit==0){
                                    state=DATABIT
                                }
                            }else if(state==DATABIT){
                                // Bits arrive least significant first: the first data bit sets bit
                                // 0 and the eighth sets bit 7.
                                if(data_counter++<8){
                                    data_rcv = data_rcv or (rcv_bit shl (data_counter-1)).toByte()
                                }
                                if(data_counter==8){
                                    state=STOPBIT
                                    data_counter=0
                                }
                            }else if(state==STOPBIT){
                                // A stop bit of 1 accepts the byte; anything else discards it and
                                // measures the clock again. data_rcv is cleared in both cases.
                                if(rcv_bit==1){
                                    decodedBytes += data_rcv
                                    state=IDLE
                                }else{
                                    clkPeriod=0
                                    clk_samples = CLK_SAMPLES
                                    half_counter=0
                                    state=CLOCK_MEASURE
                                }
                                data_rcv = 0
                            }

                            counter = rcv_counter
                        }
                        //fin, next sample
                        last_audiobit = audiobit

                        idx++

                    }

                    filterAudioData(decodedBytes.toByteArray())
                }else{
                    System.out.println("error en audiorxbuf")
                }
            }
        }

    }

    private fun filterAudioData(data:ByteArray){
        // At least one payload byte is needed besides the two CRC bytes.
        if (data.size<=2) return
        val msb = data[data.size-2].toInt()
        val lsb = data[data.size-1].toInt()
        // The last two bytes hold the CRC with the high byte first, so 0x12, 0x34 gives 0x1234.
        // Masking with 255 undoes the sign extension of negative bytes.
        val crc = (msb.and(255).shl(8).or(lsb.and(255))).and(65535)
        val crccalc = CalcularCRC(data.dropLast(2).toTypedArray())
        // Only frames whose CRC matches are published and reported through
        // ControlValidezAudioData.newpaq.
        if(crc==crccalc){
            pubAudioData(data.dropLast(2).toByteArray())
            ControlValidezAudioData.newpaq()
        }

    }

    private fun pubAudioData(data: ByteArray){
        if(data.isEmpty()) {
            return
        }
        val msg = Message()
        val bundle = Bundle()
        bundle.putByteArray("audio_data", data)
        msg.data = bundle
        // The payload goes to the login screen's handler while that screen is active, and
        // otherwise to the main screen's handler if one is set, under the key audio_data.
        if(LoginActivity.loginactive){
            LoginActivity.loginAudioData.sendMessage(msg)
        }else{
            PrincipalActivity.audioDataHandler?.sendMessage(msg)
        }
    }
}
