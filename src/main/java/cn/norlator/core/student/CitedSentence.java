package cn.norlator.core.student;

/** A sentence of an answer and its citation. */
public record CitedSentence(String sentence, Citation citation) {
}
