// Stand-in for the AWS SDK (a vendor's sign-in service, not available here): the type the Firehose client takes.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
