#!/usr/bin/env bash
# Demo deployment: reports what would be deployed, and succeeds.
echo "Deploying {{project.artifactId}} {{project.version}}: space {{space.name}}, {{topology.partitions}} partition(s), ha={{topology.ha}}"
exit 0
