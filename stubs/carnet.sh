#!/usr/bin/env bash
# Makes the car network namespace NAME (default lynk-car) unless it exists: a veth pair inside it,
# the PC side 10.77.0.2/24 with its default gateway 10.77.0.1, where the car stand-in listens; the
# car side also holds 10.77.0.9, a car that is not the gateway. Nothing in it reaches another network.
set -e
ns=${1:-lynk-car}
ip netns list | grep -qw "$ns" && exit 0
ip netns add "$ns"
ip -n "$ns" link set lo up
ip -n "$ns" link add veth-pc type veth peer name veth-car
ip -n "$ns" addr add 10.77.0.2/24 dev veth-pc
ip -n "$ns" link set veth-pc up
ip -n "$ns" link set veth-car up
# The route comes first: the kernel takes no gateway that is already a local address.
ip -n "$ns" route add default via 10.77.0.1 dev veth-pc
ip -n "$ns" addr add 10.77.0.1/24 dev veth-car
ip -n "$ns" addr add 10.77.0.9/24 dev veth-car
