/*
 * Callback that processes the inbox message positions FeTools found unrecorded, returning an int
 * result.
 */
package net.norvatec.fatturaelettronica;

import java.io.BufferedWriter;
import java.util.List;

public interface ICheckMail {

	int checkMailResults(BufferedWriter writer, BufferedWriter writerErr, String fileProperties, String password, List<Integer> orphans) throws Exception;
}
