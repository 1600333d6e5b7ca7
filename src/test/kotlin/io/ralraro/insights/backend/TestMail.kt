package io.ralraro.insights.backend

import com.icegreen.greenmail.util.ServerSetup

/** The in-memory SMTP server that tests read sent mail from, on the port src/test/resources/config names. */
object TestMail {
    val setup = ServerSetup(System.getenv("TEST_SMTP_PORT")?.toInt() ?: 3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)
}
