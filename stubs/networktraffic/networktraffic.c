/*
 * Stand-in for the P2P vendor's traffic monitor library "networktraffic" (not served):
 * startMonitor samples the bytes this machine received (/proc/net/dev) once a second until
 * stopMonitor; getSpeed answers the last rate, in bytes per second, as text.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static volatile int running = 0;
static char speed[32] = "0";

static long long received_bytes(void)
{
	char line[512];
	long long total = 0, bytes;
	FILE *f = fopen("/proc/net/dev", "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof line, f) != NULL) {
		char *colon = strchr(line, ':');
		if (colon != NULL && sscanf(colon + 1, "%lld", &bytes) == 1)
			total += bytes;
	}
	fclose(f);
	return total;
}

JNIEXPORT void JNICALL Java_com_elvalin_custom_networktraffic_NetTraffic_startMonitor(JNIEnv *env, jclass cls)
{
	long long last = received_bytes(), now;
	running = 1;
	while (running) {
		sleep(1);
		now = received_bytes();
		snprintf(speed, sizeof speed, "%lld", now - last);
		last = now;
	}
}

JNIEXPORT void JNICALL Java_com_elvalin_custom_networktraffic_NetTraffic_stopMonitor(JNIEnv *env, jclass cls)
{
	running = 0;
}

JNIEXPORT jstring JNICALL Java_com_elvalin_custom_networktraffic_NetTraffic_getSpeed(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, speed);
}
