/* libskylorernnoise.so: the natives of com.brasatra.app.golos.Rnnoise over the RNNoise C API. */
#include <jni.h>
#include <stdint.h>
#include "rnnoise.h"

JNIEXPORT jlong JNICALL Java_com_brasatra_app_golos_Rnnoise_nativeCreate(JNIEnv *env, jclass cls) {
  return (jlong)(intptr_t)rnnoise_create(NULL);
}

JNIEXPORT void JNICALL Java_com_brasatra_app_golos_Rnnoise_nativeDestroy(JNIEnv *env, jclass cls, jlong handle) {
  if (handle) rnnoise_destroy((DenoiseState *)(intptr_t)handle);
}

JNIEXPORT jint JNICALL Java_com_brasatra_app_golos_Rnnoise_nativeFrameSize(JNIEnv *env, jclass cls) {
  return rnnoise_get_frame_size();
}

/* Denoises count floats of the direct buffer in place, frame by frame; returns the highest speech
 * probability, or -1 when the buffer or the count can't be processed. */
JNIEXPORT jfloat JNICALL Java_com_brasatra_app_golos_Rnnoise_nativeProcess(
    JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint count) {
  DenoiseState *st = (DenoiseState *)(intptr_t)handle;
  float *data = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
  int frame = rnnoise_get_frame_size();
  if (!st || !data || count <= 0 || count % frame != 0) return -1.0f;
  if ((*env)->GetDirectBufferCapacity(env, buffer) < (jlong)count * (jlong)sizeof(float)) return -1.0f;
  float best = 0.0f;
  for (int i = 0; i < count; i += frame) {
    float p = rnnoise_process_frame(st, data + i, data + i);
    if (p > best) best = p;
  }
  return best;
}
