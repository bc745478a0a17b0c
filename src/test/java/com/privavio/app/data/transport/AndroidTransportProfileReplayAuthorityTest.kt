/*
 * Tests AndroidTransportProfileReplayAuthority, which accepts a verified profile only if its
 * revision and envelope digest pass a ledger file kept in noBackupFilesDir. profile builds a
 * fixture body at a given revision with a 64-character digest made of one repeated character, so
 * two digests differ only by that character.
 */
package com.privavio.app.data.transport

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidTransportProfileReplayAuthorityTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun profile(revision: Long, digest: Char) =
        VerifiedTransportProfile(SignedProfileFixture.body(revision), digest.toString().repeat(64))

    @Test
    fun refusesOlderRevisionsAndChangedEnvelopesOfTheSameRevision() = runBlocking<Unit> {
        val authority = AndroidTransportProfileReplayAuthority(context)
        // Traced: 5/a is accepted; 4 is older and refused; 5/a again is the same envelope and
        // accepted; 5/c is the same revision with a new digest and refused; 6 is newer and
        // accepted.
        assertEquals(
            listOf(true, false, true, false, true),
            listOf(profile(5, 'a'), profile(4, 'b'), profile(5, 'a'), profile(5, 'c'), profile(6, 'd'))
                .map { authority.accept(it) },
        )
        // The ledger is durable: a new authority over the same file still refuses the old revision.
        assertEquals(false, AndroidTransportProfileReplayAuthority(context).accept(profile(5, 'a')))
    }

    @Test
    fun aCorruptLedgerFaultsTheAuthorityForGood() = runBlocking<Unit> {
        val ledger = context.noBackupFilesDir.resolve("transport-profile-replay-v1.json")
        // A malformed record makes the authority refuse even a first revision, and it keeps
        // refusing after the file is deleted.
        ledger.writeText("{\"schema\":1,\"records\":{\"short\":{\"revision\":1,\"digest\":\"x\"}}}")
        val authority = AndroidTransportProfileReplayAuthority(context)
        assertEquals(false, authority.accept(profile(1, 'a')))
        ledger.delete()
        assertEquals(false, authority.accept(profile(1, 'a')))
    }
}
