/*
 * Runs the bot against a server that answers its first request with 400 "chat not found". It
 * expects the first sendPhoto, a second sendPhoto and then the sticker still to follow, but no
 * deleteMessage, since the refused photo never got a message id. Closing the context after the
 * class stops its scheduler from posting during later tests.
 */
package com.zalratro.demo.bot;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(properties = {"bot.token=TEST", "chat.id=42"})
@DirtiesContext
class RefusedSearchingPhotoTest {
    static final MockWebServer api = TelegramBotSchedulerTest.botApi(true);

    @DynamicPropertySource
    static void apiUrl(DynamicPropertyRegistry registry) {
        registry.add("bot.api-url", () -> api.url("/bot").toString());
    }

    @Test
    void refusedSearchingPhotoIsNotDeleted() throws Exception {
        TelegramBotSchedulerTest.take(api, "sendPhoto", 10);
        TelegramBotSchedulerTest.take(api, "sendPhoto", 30);
        TelegramBotSchedulerTest.take(api, "sendSticker", 5);
        // Four quiet seconds after the sticker show that no deleteMessage was sent.
        assertNull(api.takeRequest(4, TimeUnit.SECONDS));
    }
}
