/* Stand-in for the handheld's PSAM reader library: one slot, its card kept in memory. The card
 * answers a fixed ATR, and each APDU with its data field echoed and 90 00. */
#include <jni.h>
#include <string.h>

static const jbyte ATR[] = { 0x3B, 0x02, 0x14, 0x50 };
static int card_open, card_reset;

#define FN(name) JNIEXPORT jint JNICALL Java_com_ixrorex_psam_PSAMhelperV2_##name

FN(Open)(JNIEnv *env, jclass cls) {
	return 1;
}

FN(CloseCard)(JNIEnv *env, jclass cls, jlong handle) {
	card_open = card_reset = 0;
	return 0;
}

FN(Close)(JNIEnv *env, jclass cls, jlong handle) {
	card_open = card_reset = 0;
	return 0;
}

FN(OpenCard)(JNIEnv *env, jclass cls, jlong handle, jint channel) {
	card_open = 1;
	return 0;
}

FN(ResetCard)(JNIEnv *env, jclass cls, jlong handle, jint type, jbyteArray atr, jintArray atr_len,
		jint checkTimes) {
	jint len = sizeof(ATR);
	if (!card_open)
		return -1;
	(*env)->SetByteArrayRegion(env, atr, 0, len, ATR);
	(*env)->SetIntArrayRegion(env, atr_len, 0, 1, &len);
	card_reset = 1;
	return 0;
}

FN(CardApdu)(JNIEnv *env, jclass cls, jlong handle, jbyteArray send_apdu, jint send_len,
		jbyteArray recv_apdu, jintArray recv_len) {
	jbyte cmd[262];
	jint lc = 0;
	if (!card_reset || send_len < 4 || send_len > 261)
		return -1;
	(*env)->GetByteArrayRegion(env, send_apdu, 0, send_len, cmd);
	/* CLA INS P1 P2 [Lc data] [Le] */
	if (send_len > 5) {
		lc = (unsigned char) cmd[4];
		if (lc > send_len - 5)
			lc = send_len - 5;
		memmove(cmd, cmd + 5, lc);
	}
	cmd[lc++] = (jbyte) 0x90;
	cmd[lc++] = 0x00;
	(*env)->SetByteArrayRegion(env, recv_apdu, 0, lc, cmd);
	(*env)->SetIntArrayRegion(env, recv_len, 0, 1, &lc);
	return 0;
}

FN(CheckCard)(JNIEnv *env, jclass cls, jlong handle) {
	return card_open ? 0 : -1;
}
