/**
 * Carries one queued instruction: kind says what it means, and each constructor fills only the
 * fields that kind uses, leaving the rest zero or null. Kinds share slots, so whether first,
 * scrollStep or third holds a value depends on kind.
 */
public final class Command {
    String text;
    String[] textList;
    int[] valueList;
    int[][] matrix;
    int startIndex;
    int endIndex;
    int stride;
    int kind;
    int first;
    int scrollStep;
    int third;

    public Command() {
    }

    public Command(int kind) {
        this.kind = kind;
    }

    public Command(int first, int kind) {
        this.first = first;
        this.kind = kind;
    }

    /**
     * Matrix commands are always kind 9.
     */
    public Command(int[][] matrix, int flag) {
        this.matrix = matrix;
        this.kind = 9;
    }

    public Command(int first, int value, int kind) {
        this.first = first;
        // Kind 10 stores value in scrollStep; every other kind stores it in third.
        if (kind == 10) {
            this.scrollStep = value;
        } else {
            this.third = value;
        }

        this.kind = kind;
    }

    public Command(String text, int first, int kind) {
        this.first = first;
        this.text = text;
        this.kind = kind;
    }

    /**
     * A text list with its value list forms kind 12.
     */
    public Command(String[] textList, int[] valueList, int flag) {
        this.textList = textList;
        this.valueList = valueList;
        this.kind = 12;
    }

    public Command(int startIndex, int endIndex, int value, int kind) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.kind = kind;
        // Kinds 46 and 56 keep value in first; all others keep it in scrollStep.
        if (kind != 46 && kind != 56) {
            this.scrollStep = value;
        } else {
            this.first = value;
        }

    }

    /**
     * A range with a start, end and stride, always kind 0.
     */
    public Command(int first, int startIndex, int endIndex, int stride, int flag) {
        this.first = first;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.stride = stride;
        this.kind = 0;
    }
}
