/*
 * Receives the outcome of one asynchronous Kafka send, through either onSuccess or onFail.
 */
package com.syrizo.activity.service;

public interface KafkaSendCallback {
    void onSuccess();
    void onFail();
}
