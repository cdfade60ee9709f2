package androidx.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of a small replacement of WorkManager (no served version has the API the code calls):
 * the input values of a work request.
 */
public final class Data
{
	private final Map<String, String> values;

	private Data(Map<String, String> values)
	{
		this.values = values;
	}

	public String getString(String key)
	{
		return values.get(key);
	}

	public static final class Builder
	{
		private final Map<String, String> values = new HashMap<>();

		public Builder putString(String key, String value)
		{
			values.put(key, value);
			return this;
		}

		public Data build()
		{
			return new Data(new HashMap<>(values));
		}
	}
}
