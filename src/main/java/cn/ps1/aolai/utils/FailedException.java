package cn.ps1.aolai.utils;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * A failed request: its message is the key that the caller sees
 *
 */
@ResponseStatus(HttpStatus.BAD_REQUEST)
public class FailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailedException() {
		this("invalidParams");
	}

	public FailedException(String key) {
		// Thrown from a handler, it answers HTTP 400 with this key as the message.
		super(key);
	}
}
