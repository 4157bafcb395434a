/*
 * Sends "Started" notifications for streaming through the wrapped NotificationService, always with
 * the aggregate type "Streaming". The overload that takes a replica set name also puts that name
 * in the additional data under the rs_name key.
 */
package io.debezium.pipeline.notification;

import io.debezium.pipeline.spi.OffsetContext;
import io.debezium.pipeline.spi.Partition;

import java.util.Map;

public class StreamingNotificationService<P extends Partition, O extends OffsetContext> {

    public static final String STREAMING = "Streaming";

    public static final String RS_NAME = "rs_name";
    public static final String STATE_STARTED = "Started";

    private final NotificationService<P, O> notificationService;

    public StreamingNotificationService(NotificationService<P, O> notificationService) {
        this.notificationService = notificationService;
    }

    public void notifyStarted() {
        notificationService.notify(Notification.Builder.builder()
                .withAggregateType(STREAMING)
                .withType(STATE_STARTED)
                .build());
    }

    /**
     * Map.of rejects null values, so a null replicaSet throws NullPointerException before any
     * notification is sent.
     */
    public void notifyStarted(String replicaSet) {
        notificationService.notify(Notification.Builder.builder()
                .withAggregateType(STREAMING)
                .withType(STATE_STARTED)
                .withAdditionalData(Map.of(RS_NAME, replicaSet))
                .build());
    }
}
