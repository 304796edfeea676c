/*
 * Stand-in for the RNNoise C library (stubs/rnnoise): no registry here serves RNNoise. The same four
 * calls over 480-sample frames (10 ms at 48 kHz); instead of the neural network it judges speech by
 * the frame's energy against a tracked noise floor and attenuates frames judged noise.
 */
#ifndef RNNOISE_H
#define RNNOISE_H

typedef struct DenoiseState DenoiseState;
typedef struct RNNModel RNNModel;

DenoiseState *rnnoise_create(RNNModel *model);
void rnnoise_destroy(DenoiseState *st);
int rnnoise_get_frame_size(void);
/* Denoises one frame (in and out may be the same) and returns the speech probability, 0..1. */
float rnnoise_process_frame(DenoiseState *st, float *out, const float *in);

#endif
