package any.common;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * A Reader over an InputStream in the default charset that can fix its input: given a
 * replacement char, each byte sequence that can't be decoded is read as that char.
 */
public class InputFixableStreamReader extends InputStreamReader
{

	public InputFixableStreamReader(InputStream in)
	{
		super(in);
	}

	public InputFixableStreamReader(InputStream in, char replacement)
	{
		super(in, Charset.defaultCharset().newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE)
				.replaceWith(String.valueOf(replacement)));
	}
}
