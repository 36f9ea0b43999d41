// Stand-in for the Facebook SDK 3.x HttpMethod: the Graph request verbs.
package com.facebook;

public enum HttpMethod {
	GET, POST, DELETE
}
