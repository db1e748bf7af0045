package com.zaldanor.bhojpurigana;

final class Audioplayer_1617769038_0a1e1066bb$16 implements ResultCallback.DownloadListener {
    final Audioplayer_1617769038_0a1e1066bb this$0;
    final AudioItem val$a;

    Audioplayer_1617769038_0a1e1066bb$16(final Audioplayer_1617769038_0a1e1066bb activity, final AudioItem item) {
    super();
    this.this$0 = activity;
    this.val$a = item;
}

    @Override
    public final void onResult(final DownloadResult downloadResult) {
        // Passes along the item captured when the download was requested, so the result stays
        // paired with it.
        Audioplayer_1617769038_0a1e1066bb.access$3300(this.this$0, this.val$a, downloadResult);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 store the message. Other errors are dropped without any change.
        if(code == -3 || code == -1) {
            this.this$0.errorMessage = message;
        }
    }
}
