/*
 * Runnable whose run() hands straight to the recorder's synchronous encode-and-mux loop,
 * startCodecMux().
 */
package com.zenbeno.unitysdk.record;

class CodecMuxTask implements Runnable {
    private final ScreenRecord owner;

    CodecMuxTask(ScreenRecord owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.startCodecMux();
    }
}
