// Part of the stand-in backend: starts the server and sets up STOMP over WebSocket at /ws/websocket.
package stubserver;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketTransportRegistration;
import org.springframework.web.socket.server.standard.ServletServerContainerFactoryBean;

/**
 * Boots Spring, whose nested configuration sends /app destinations to application handlers and
 * /topic to an in-memory broker with 10-second heartbeats, keeps each session's receive and
 * publish order, and caps text and binary WebSocket messages at 4 MiB.
 */
@SpringBootApplication
public class StubServer {
    public static void main(String[] args) {
        SpringApplication.run(StubServer.class, args);
    }

    @Configuration
    @EnableWebSocketMessageBroker
    static class StompConfig implements WebSocketMessageBrokerConfigurer {
        private static final int MAX_FRAME = 4 * 1024 * 1024;

        @Override
        public void registerStompEndpoints(StompEndpointRegistry registry) {
            registry.addEndpoint("/ws/websocket").setAllowedOriginPatterns("*");
            registry.setPreserveReceiveOrder(true);
        }

        @Override
        public void configureMessageBroker(MessageBrokerRegistry registry) {
            ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
            scheduler.setThreadNamePrefix("stomp-heartbeat-");
            scheduler.initialize();
            registry.enableSimpleBroker("/topic").setHeartbeatValue(new long[]{10000, 10000}).setTaskScheduler(scheduler);
            registry.setApplicationDestinationPrefixes("/app");
            registry.setPreservePublishOrder(true);
        }

        @Override
        public void configureWebSocketTransport(WebSocketTransportRegistration registration) {
            registration.setMessageSizeLimit(MAX_FRAME).setSendBufferSizeLimit(2 * MAX_FRAME).setSendTimeLimit(30000);
        }

        @Bean
        public ServletServerContainerFactoryBean webSocketContainer() {
            ServletServerContainerFactoryBean container = new ServletServerContainerFactoryBean();
            container.setMaxTextMessageBufferSize(MAX_FRAME);
            container.setMaxBinaryMessageBufferSize(MAX_FRAME);
            return container;
        }
    }
}
