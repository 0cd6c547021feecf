/*
 * Stand-in Kafka server for running the program on a machine without Kafka: it starts one real
 * broker (with its ZooKeeper) from spring-kafka-test's EmbeddedKafkaBroker on localhost, port 9092
 * or the first argument, and keeps it running until the process is stopped.
 */
package stubs;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class KafkaStub {

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1).kafkaPorts(port);
        broker.afterPropertiesSet();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.out.println("kafka stub running at " + broker.getBrokersAsString());
        Thread.currentThread().join();
    }
}
