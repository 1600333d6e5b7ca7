/*
 * Stand-in for the OpenSAML 4.1+ type that spring-security-saml2-service-provider 6.5 hands to
 * SAML20AssertionValidator; no OpenSAML above 4.0.1 is served here. An extra check of a whole
 * assertion, run after the built-in ones.
 */
package org.opensaml.saml.saml2.assertion

import org.opensaml.saml.common.assertion.ValidationContext
import org.opensaml.saml.common.assertion.ValidationResult
import org.opensaml.saml.saml2.core.Assertion

interface AssertionValidator {
    fun validate(assertion: Assertion, context: ValidationContext): ValidationResult
}
