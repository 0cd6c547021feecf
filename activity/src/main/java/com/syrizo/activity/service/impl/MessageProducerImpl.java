/*
 * Publishes string messages through a Spring KafkaTemplate and routes each send result back to the
 * caller's callback. The record key is the event id plus a random UUID, and callbacks are parked
 * in a static map under that key. A producer listener installed before each send looks the key up
 * when the send succeeds or fails, fires the matching callback and removes it.
 */
package com.syrizo.activity.service.impl;

import com.google.common.collect.Maps;
import com.syrizo.activity.enums.ModuleEnum;
import com.syrizo.activity.service.KafkaMessageProducer;
import com.syrizo.activity.service.KafkaSendCallback;

import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.stereotype.Service;

@Service
public class MessageProducerImpl implements KafkaMessageProducer {
    private static final Logger log = LoggerFactory.getLogger(MessageProducerImpl.class);

    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Static and concurrent because every send writes to it and producer threads read from it; an
     * entry lives from send until its result arrives.
     */
    private static Map<String, KafkaSendCallback> callbackMaps = Maps.newConcurrentMap();

    @Override
    public void send(Long id, ModuleEnum module, String topic, String eventId, String msgJson, KafkaSendCallback callback, String moduleClass, boolean ifSaveWhenError) {
        eventId = StringUtils.isEmpty(eventId) ? "" : eventId;
        // Appending a UUID makes the key unique per call: an id evt becomes evt followed by the 36
        // UUID characters, and a null or empty id becomes just the UUID.
        eventId = eventId + UUID.randomUUID().toString();
        if (callback != null) {
            callbackMaps.put(eventId, callback);
        }
        kafkaTemplate.setProducerListener(new ProducerListener<String, String>() {

            @Override
            public void onSuccess(String topic, Integer partition, String key, String value, RecordMetadata recordMetadata) {
                log.info("send topic:{} msg success,message={}", topic, value);
                // The key is the generated event id, so only the callback registered for this
                // record is found; removing it after the call makes it fire once.
                KafkaSendCallback callback = callbackMaps.get(key);
                if (callback != null) {
                    callback.onSuccess();
                    callbackMaps.remove(key);
                }
                if (id != null && id > 0) {
                    log.info("补偿发送成功,id={}", id);
                }
            }

            @Override
            public void onError(String topic, Integer partition, String key, String value, Exception exception) {
                log.warn("fail to send message: topic:{},key:{},value:{}", topic, key, value);
                log.warn("callbackAddDevice fail", exception);
                KafkaSendCallback callback = callbackMaps.get(key);
                if (callback != null) {
                    callback.onFail();
                    callbackMaps.remove(key);
                }
                if (ifSaveWhenError) {
                }
            }

            // Returning true asks the template to report successful sends to onSuccess as well as
            // failures.
            public boolean isInterestedInSuccess() {
                return true;
            }
        });
        // The generated event id is the record key, which is how the listener above finds the
        // callback.
        kafkaTemplate.send(topic, eventId, msgJson);
    }
}
