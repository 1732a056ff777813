package com.apptimize;

class FetchTask implements Runnable {
    final UrlRequestTask this$2;

    FetchTask(UrlRequestTask this$2) {
        this.this$2 = this$2;
    }

    @Override
    public void run() {
        this.this$2.this$1.this$0.contextProvider.fetch(this.this$2.val$url, new FetchCallback(this));
    }
}
