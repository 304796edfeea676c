/* Stand-in for the RNNoise C library (stubs/rnnoise): see rnnoise.h. */
#include <math.h>
#include <stdlib.h>
#include "rnnoise.h"

#define FRAME_SIZE 480

struct DenoiseState {
  float noise_db; /* tracked noise floor, dB of the mean square in the 16-bit range */
  int frames;
};

DenoiseState *rnnoise_create(RNNModel *model) {
  (void)model;
  return calloc(1, sizeof(DenoiseState));
}

void rnnoise_destroy(DenoiseState *st) { free(st); }

int rnnoise_get_frame_size(void) { return FRAME_SIZE; }

float rnnoise_process_frame(DenoiseState *st, float *out, const float *in) {
  double energy = 0;
  for (int i = 0; i < FRAME_SIZE; i++) energy += (double)in[i] * in[i];
  float level = 10.0f * log10f((float)(energy / FRAME_SIZE) + 1.0f);
  /* The floor follows quieter frames at once and louder ones slowly (0.05 dB a frame). */
  if (st->frames++ == 0 || level < st->noise_db) st->noise_db = level;
  else st->noise_db += 0.05f;
  float snr = level - st->noise_db;
  float prob = 1.0f / (1.0f + expf(-(snr - 10.0f) / 2.0f));
  float gain = prob >= 0.5f ? 1.0f : 0.1f;
  for (int i = 0; i < FRAME_SIZE; i++) out[i] = in[i] * gain;
  return prob;
}
