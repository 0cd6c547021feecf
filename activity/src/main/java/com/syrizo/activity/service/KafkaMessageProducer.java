/*
 * Contract for publishing a JSON payload to a Kafka topic under an event id, with an optional
 * callback reporting the outcome.
 */
package com.syrizo.activity.service;

import com.syrizo.activity.enums.ModuleEnum;

public interface KafkaMessageProducer {
    /**
     * kafka发送消息
     */
    void send(Long id, ModuleEnum module, String topic, String eventId, String msgJson, KafkaSendCallback callback, String moduleClass, boolean ifSaveWhenError);
}
