/*
 * Stand-in for the prebuilt native library "converter" that tmn.mp3converter.ConverterBackendNative
 * loads, written from that Java caller. convert() decodes the best audio stream of a video with
 * FFmpeg (libavformat, libavcodec, libswresample) and encodes it with LAME as constant bit rate MP3
 * at `bitRate` kbit/s. After each audio packet it reports the fraction done through
 * UpdateProgress(float) and stops when isAbort() is non-zero or a Java exception is pending.
 * Returns 0 on success, non-zero when the input can't be opened, has no audio stream, the output
 * can't be written, or the conversion was stopped.
 */
#include <jni.h>
#include <stdio.h>
#include <stdint.h>
#include <lame/lame.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

typedef struct {
    SwrContext *swr;
    lame_t lame;
    FILE *mp3;
    int channels;
    int16_t *pcm;
    int pcm_samples;
    unsigned char *mp3buf;
    int mp3buf_size;
} Encoder;

/* Turns one decoded frame (or, with NULL, what swr still holds) into 16-bit PCM and writes its MP3 bytes. */
static int encode(Encoder *e, const AVFrame *frame)
{
    int in = frame ? frame->nb_samples : 0;
    int max = swr_get_out_samples(e->swr, in);
    if (!e->pcm || max > e->pcm_samples) {
        e->pcm_samples = max;
        e->pcm = av_realloc(e->pcm, (max + 1) * e->channels * sizeof(int16_t));
        e->mp3buf_size = 5 * max / 4 + 7200;
        e->mp3buf = av_realloc(e->mp3buf, e->mp3buf_size);
    }
    uint8_t *out = (uint8_t *) e->pcm;
    int n = swr_convert(e->swr, &out, max, frame ? (const uint8_t **) frame->extended_data : NULL, in);
    if (n < 0)
        return -1;
    int bytes = e->channels == 2
            ? lame_encode_buffer_interleaved(e->lame, e->pcm, n, e->mp3buf, e->mp3buf_size)
            : lame_encode_buffer(e->lame, e->pcm, e->pcm, n, e->mp3buf, e->mp3buf_size);
    return bytes < 0 || fwrite(e->mp3buf, 1, bytes, e->mp3) != (size_t) bytes ? -1 : 0;
}

/* Sends one packet (NULL drains the decoder) and encodes every frame that comes out. */
static int decode(AVCodecContext *dec, AVFrame *frame, const AVPacket *pkt, Encoder *e)
{
    if (avcodec_send_packet(dec, pkt) < 0)
        return 0; /* a damaged packet is skipped */
    while (avcodec_receive_frame(dec, frame) >= 0)
        if (encode(e, frame) < 0)
            return -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_tmn_mp3converter_ConverterBackendNative_convert(
        JNIEnv *env, jobject self, jstring oldfilename, jstring newfilename, jint bitRate)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID update = (*env)->GetMethodID(env, cls, "UpdateProgress", "(F)V");
    jmethodID isAbort = (*env)->GetMethodID(env, cls, "isAbort", "()I");
    const char *in = (*env)->GetStringUTFChars(env, oldfilename, NULL);
    const char *out = (*env)->GetStringUTFChars(env, newfilename, NULL);
    AVFormatContext *fmt = NULL;
    AVCodecContext *dec = NULL;
    const AVCodec *codec = NULL;
    AVPacket *pkt = av_packet_alloc();
    AVFrame *frame = av_frame_alloc();
    Encoder e = {0};
    unsigned char tail[7200];
    int ret = 1, stream;

    if (avformat_open_input(&fmt, in, NULL, NULL) < 0 || avformat_find_stream_info(fmt, NULL) < 0)
        goto end;
    ret = 2;
    stream = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (stream < 0)
        goto end;
    dec = avcodec_alloc_context3(codec);
    if (avcodec_parameters_to_context(dec, fmt->streams[stream]->codecpar) < 0 || avcodec_open2(dec, codec, NULL) < 0)
        goto end;

    AVChannelLayout layout;
    e.channels = dec->ch_layout.nb_channels > 1 ? 2 : 1;
    av_channel_layout_default(&layout, e.channels);
    if (swr_alloc_set_opts2(&e.swr, &layout, AV_SAMPLE_FMT_S16, dec->sample_rate,
            &dec->ch_layout, dec->sample_fmt, dec->sample_rate, 0, NULL) < 0 || swr_init(e.swr) < 0)
        goto end;
    e.lame = lame_init();
    lame_set_num_channels(e.lame, e.channels);
    lame_set_in_samplerate(e.lame, dec->sample_rate);
    lame_set_VBR(e.lame, vbr_off);
    lame_set_brate(e.lame, bitRate);
    if (e.channels == 1)
        lame_set_mode(e.lame, MONO);
    if (lame_init_params(e.lame) < 0)
        goto end;
    ret = 3;
    if (!(e.mp3 = fopen(out, "wb")))
        goto end;

    double tb = av_q2d(fmt->streams[stream]->time_base);
    double duration = fmt->duration > 0 ? fmt->duration / (double) AV_TIME_BASE : 0;
    double start = fmt->start_time != AV_NOPTS_VALUE ? fmt->start_time / (double) AV_TIME_BASE : 0;
    while (av_read_frame(fmt, pkt) >= 0) {
        if (pkt->stream_index != stream) {
            av_packet_unref(pkt);
            continue;
        }
        double at = pkt->pts != AV_NOPTS_VALUE ? (pkt->pts + pkt->duration) * tb - start : 0;
        int failed = decode(dec, frame, pkt, &e);
        av_packet_unref(pkt);
        if (failed)
            goto end;
        float fraction = duration > 0 ? (float) (at / duration) : 0;
        (*env)->CallVoidMethod(env, self, update, fraction < 0 ? 0 : fraction > 1 ? 1 : fraction);
        if ((*env)->ExceptionCheck(env) || (*env)->CallIntMethod(env, self, isAbort) || (*env)->ExceptionCheck(env)) {
            ret = -1;
            goto end;
        }
    }
    if (decode(dec, frame, NULL, &e) < 0 || encode(&e, NULL) < 0)
        goto end;
    int bytes = lame_encode_flush(e.lame, tail, sizeof tail);
    if (bytes < 0 || fwrite(tail, 1, bytes, e.mp3) != (size_t) bytes)
        goto end;
    ret = fclose(e.mp3) ? 3 : 0;
    e.mp3 = NULL;
    if (ret == 0)
        (*env)->CallVoidMethod(env, self, update, 1.0f);

end:
    if (e.mp3)
        fclose(e.mp3);
    if (e.lame)
        lame_close(e.lame);
    swr_free(&e.swr);
    av_free(e.pcm);
    av_free(e.mp3buf);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    avcodec_free_context(&dec);
    avformat_close_input(&fmt);
    (*env)->ReleaseStringUTFChars(env, oldfilename, in);
    (*env)->ReleaseStringUTFChars(env, newfilename, out);
    return ret;
}
