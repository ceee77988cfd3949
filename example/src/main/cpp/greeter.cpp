#include "greeter.h"

int answer() {
    return EXAMPLE + 41;
}
