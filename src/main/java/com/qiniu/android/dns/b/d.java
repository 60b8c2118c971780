/*
 * Passes each lookup to the wrapped resolver and checks the answers it gets back. When domain.b is
 * set, at least one answer must report b() true. When domain.c is nonzero, no answer with b()
 * false may have e above it. Either failure throws c_2 with domain.a and the host address of a.a.
 */
package com.qiniu.android.dns.b;

import com.qiniu.android.dns.g;
import com.qiniu.android.dns.h;

import java.io.IOException;

public final class d implements com.qiniu.android.dns.d {
	private final f a;

	public d(f resolver) {
		this.a = resolver;
	}

	@Override
	public h[] a(com.qiniu.android.dns.c_2 domain, g info)
			throws IOException {
		h[] answers = a.a(domain, info);
		if (domain.b) {
			boolean hasValidAnswers = false;
			for (h answer : answers) {
				if (answer.b()) {
					hasValidAnswers = true;
					break;
				}
			}
			if (!hasValidAnswers) {
				throw new c_2(domain.a, a.a.getHostAddress());
			}
		}
		if (domain.c != 0) {
			for (h answer : answers) {
				if (!answer.b() && answer.e > domain.c) {
					throw new c_2(domain.a, a.a.getHostAddress(), answer.e);
				}
			}
		}
		return answers;
	}
}
