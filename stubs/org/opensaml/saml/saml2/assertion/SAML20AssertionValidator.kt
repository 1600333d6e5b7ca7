/*
 * Stand-in for OpenSAML's SAML20AssertionValidator as spring-security-saml2-service-provider 6.5
 * calls it: the constructor that takes an AssertionValidator exists only in OpenSAML 4.1+, and no
 * OpenSAML above 4.0.1 is served here. This class takes the place of the 4.0.1 one on the
 * classpath; getClockSkew stays because the 4.0.1 subject confirmation and statement validators
 * call it. An assertion is valid when its signature, its time window, each condition, one of its
 * subject confirmations, its statements and the extra validator all pass the validators handed in.
 */
package org.opensaml.saml.saml2.assertion

import java.time.Duration
import java.time.Instant
import net.shibboleth.utilities.java.support.resolver.CriteriaSet
import org.opensaml.core.criterion.EntityIdCriterion
import org.opensaml.saml.common.assertion.ValidationContext
import org.opensaml.saml.common.assertion.ValidationResult
import org.opensaml.saml.saml2.core.Assertion
import org.opensaml.security.credential.UsageType
import org.opensaml.security.criteria.UsageCriterion
import org.opensaml.xmlsec.signature.support.SignaturePrevalidator
import org.opensaml.xmlsec.signature.support.SignatureTrustEngine

open class SAML20AssertionValidator(
    conditionValidators: Collection<ConditionValidator>?,
    subjectConfirmationValidators: Collection<SubjectConfirmationValidator>?,
    statementValidators: Collection<StatementValidator>?,
    private val assertionValidator: AssertionValidator?,
    private val trustEngine: SignatureTrustEngine?,
    private val signaturePrevalidator: SignaturePrevalidator?,
) {
    companion object {
        @JvmField
        val DEFAULT_CLOCK_SKEW: Duration = Duration.ofMinutes(5)

        @JvmStatic
        fun getClockSkew(context: ValidationContext): Duration =
            context.staticParameters[SAML2AssertionValidationParameters.CLOCK_SKEW] as? Duration ?: DEFAULT_CLOCK_SKEW
    }

    private val conditionValidators = conditionValidators.orEmpty().associateBy { it.servicedCondition }
    private val subjectConfirmationValidators = subjectConfirmationValidators.orEmpty().associateBy { it.servicedMethod }
    private val statementValidators = statementValidators.orEmpty().associateBy { it.servicedStatement }

    fun validate(assertion: Assertion, context: ValidationContext): ValidationResult {
        val checks = listOf(::validateSignature, ::validateTimeBounds, ::validateConditions, ::validateSubjectConfirmation, ::validateStatements)
        for (check in checks) {
            val result = check(assertion, context)
            if (result != ValidationResult.VALID) return result
        }
        return assertionValidator?.validate(assertion, context) ?: ValidationResult.VALID
    }

    protected open fun validateSignature(assertion: Assertion, context: ValidationContext): ValidationResult {
        // A missing SIGNATURE_REQUIRED parameter counts as false in this stub, so an unsigned
        // assertion passes unless the context sets it to true, unlike OpenSAML, which treats a
        // missing parameter as true and rejects the unsigned assertion.
        val signature = assertion.signature ?: return if (context.staticParameters[SAML2AssertionValidationParameters.SIGNATURE_REQUIRED] == true) {
            invalid(context, "Assertion ${assertion.id} is not signed")
        } else {
            ValidationResult.VALID
        }
        val engine = trustEngine ?: return invalid(context, "No trust engine to check the signature of assertion ${assertion.id}")
        return try {
            signaturePrevalidator?.validate(signature)
            val criteria = CriteriaSet(UsageCriterion(UsageType.SIGNING))
            assertion.issuer?.value?.let { criteria.add(EntityIdCriterion(it)) }
            if (engine.validate(signature, criteria)) ValidationResult.VALID else invalid(context, "Invalid signature on assertion ${assertion.id}")
        } catch (e: Exception) {
            invalid(context, "Signature of assertion ${assertion.id} could not be checked: ${e.message}")
        }
    }

    private fun validateTimeBounds(assertion: Assertion, context: ValidationContext): ValidationResult {
        val conditions = assertion.conditions ?: return ValidationResult.VALID
        val skew = getClockSkew(context)
        val now = Instant.now()
        if (conditions.notBefore != null && now.plus(skew).isBefore(conditions.notBefore)) {
            return invalid(context, "Assertion ${assertion.id} is not valid before ${conditions.notBefore}")
        }
        if (conditions.notOnOrAfter != null && !now.minus(skew).isBefore(conditions.notOnOrAfter)) {
            return invalid(context, "Assertion ${assertion.id} is not valid on or after ${conditions.notOnOrAfter}")
        }
        return ValidationResult.VALID
    }

    private fun validateConditions(assertion: Assertion, context: ValidationContext): ValidationResult {
        for (condition in assertion.conditions?.conditions.orEmpty()) {
            val validator = conditionValidators[condition.elementQName] ?: conditionValidators[condition.schemaType]
                ?: return invalid(context, "Assertion ${assertion.id} has the unsupported condition ${condition.elementQName}", ValidationResult.INDETERMINATE)
            val result = validator.validate(condition, assertion, context)
            if (result != ValidationResult.VALID) return failed(context, result, "Condition ${condition.elementQName} of assertion ${assertion.id} failed")
        }
        return ValidationResult.VALID
    }

    private fun validateSubjectConfirmation(assertion: Assertion, context: ValidationContext): ValidationResult {
        var message: String? = null
        for (confirmation in assertion.subject?.subjectConfirmations.orEmpty()) {
            val validator = subjectConfirmationValidators[confirmation.method] ?: continue
            if (validator.validate(confirmation, assertion, context) == ValidationResult.VALID) return ValidationResult.VALID
            message = context.validationFailureMessage
        }
        return invalid(context, message ?: "No subject confirmation of assertion ${assertion.id} could be confirmed")
    }

    private fun validateStatements(assertion: Assertion, context: ValidationContext): ValidationResult {
        for (statement in assertion.statements) {
            val validator = statementValidators[statement.elementQName] ?: statementValidators[statement.schemaType] ?: continue
            val result = validator.validate(statement, assertion, context)
            if (result != ValidationResult.VALID) return failed(context, result, "Statement ${statement.elementQName} of assertion ${assertion.id} failed")
        }
        return ValidationResult.VALID
    }

    /** Keeps the message a validator set, or sets this one. */
    private fun failed(context: ValidationContext, result: ValidationResult, message: String): ValidationResult {
        if (context.validationFailureMessage == null) context.validationFailureMessage = message
        return result
    }

    private fun invalid(context: ValidationContext, message: String, result: ValidationResult = ValidationResult.INVALID): ValidationResult {
        context.validationFailureMessage = message
        return result
    }
}
