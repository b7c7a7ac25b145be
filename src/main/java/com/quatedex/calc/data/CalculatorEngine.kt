/*
 * Turns a calculator display string into a formatted decimal result, or null for anything it
 * cannot evaluate. evaluate maps the display's ×, ÷ and − to ASCII operators. A Parser then shares
 * one cursor i across parseExpression, parseTerm and parseFactor, so + and - bind looser than *, /
 * and %, and unary signs and parentheses bind tightest. Any exception from parsing or arithmetic
 * becomes null, and a successful value goes through format.
 */
package com.quatedex.calc.data

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode

object CalculatorEngine {

    fun evaluate(raw: String): String? {
        // Commas are dropped outright, so a grouped display such as 1,234 parses as 1234.
        val expr = raw
            .replace("×", "*")
            .replace("÷", "/")
            .replace("−", "-")
            .replace(",", "")
        if (expr.isBlank()) return null
        return try {
            val parser = Parser(expr)
            val value = parser.parseExpression()
            parser.skipSpaces()
            // Trailing input that the grammar cannot consume makes the expression invalid.
            if (!parser.atEnd()) return null
            format(value)
        } catch (e: Exception) {
            null
        }
    }

    private fun format(value: BigDecimal): String {
        // Rounds to 12 significant digits. Stripping zeros can leave a negative scale, e.g. 1200
        // becomes 1.2E+3 with scale -2.
        val scaled = value.round(MathContext(12, RoundingMode.HALF_UP)).stripTrailingZeros()
        return if (scaled.scale() < 0) {
            scaled.setScale(0).toPlainString()
        } else {
            val plain = scaled.toPlainString()
            // Long plain forms fall back to 8 digits: 0.0000001234567890123 rounds to
            // 0.000000123456789012, which is 20 characters, so 0.00000012345679 is returned.
            if (plain.length > 16) {
                scaled.round(MathContext(8, RoundingMode.HALF_UP)).toPlainString()
            } else plain
        }
    }

    /** Tiny recursive-descent parser: + - * / % and parentheses, unary minus. */
    private class Parser(private val s: String) {
        private var i = 0

        fun parseExpression(): BigDecimal {
            var result = parseTerm()
            while (true) {
                skipSpaces()
                if (i >= s.length || (s[i] != '+' && s[i] != '-')) break
                val op = s[i]; i++
                val rhs = parseTerm()
                result = if (op == '+') result.add(rhs) else result.subtract(rhs)
            }
            return result
        }

        private fun parseTerm(): BigDecimal {
            var result = parseFactor()
            while (true) {
                skipSpaces()
                if (i >= s.length || (s[i] != '*' && s[i] != '/' && s[i] != '%')) break
                val op = s[i]; i++
                val rhs = parseFactor()
                result = when (op) {
                    '*' -> result.multiply(rhs)
                    '/' -> result.divide(rhs, MathContext(16, RoundingMode.HALF_UP))
                    else -> result.remainder(rhs)
                }
            }
            return result
        }

        private fun parseFactor(): BigDecimal {
            skipSpaces()
            if (i < s.length && s[i] == '-') {
                i++; return parseFactor().negate()
            }
            if (i < s.length && s[i] == '+') {
                i++; return parseFactor()
            }
            if (i < s.length && s[i] == '(') {
                i++
                val v = parseExpression()
                skipSpaces()
                // A missing closing parenthesis is tolerated: (2+3 yields 5.
                if (i < s.length && s[i] == ')') i++
                return v
            }
            val start = i
            while (i < s.length && (s[i].isDigit() || s[i] == '.')) i++
            require(i > start) { "bad number at $i" }
            return BigDecimal(s.substring(start, i))
        }

        fun skipSpaces() {
            while (i < s.length && s[i] == ' ') i++
        }

        fun atEnd() = i >= s.length
    }
}
