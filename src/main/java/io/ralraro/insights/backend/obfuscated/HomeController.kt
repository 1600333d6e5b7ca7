package io.ralraro.insights.backend.obfuscated

import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.security.web.csrf.CsrfToken
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.RestController
import org.springframework.web.servlet.view.RedirectView

@RestController
@Qualifier("ralraro.HomeController")
class HomeController {

    @GetMapping(value = ["/"])
    fun redirectHome(): RedirectView {
        val redirectView = RedirectView()
        redirectView.url = "/dashboard"
        return redirectView
    }

    /** Hands the session's CSRF token to the dashboard, which sends it back on every change. */
    @GetMapping(value = ["/api/csrf/token"])
    fun csrfToken(token: CsrfToken): CsrfToken = token
}
